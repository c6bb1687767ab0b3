function answer(a, b) {
    return a * b;
}
answer(6, 7);
