/*
 * Exercises ReflectTools on a small User class that extends Base: listing fields, reading and
 * writing them directly or through accessors, and walking inherited fields. The private id in Base
 * marks where each helper stops at the declared class and where it climbs the hierarchy.
 */
package com.elsazo.framework.common.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ReflectToolsTest {

    public static class Base {
        private String id = "b1";
    }

    public static class User extends Base {
        private String name = "tom";
        private Integer age = 3;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = "set:" + name;
        }
    }

    @Test
    void readsAndWritesFields() throws Exception {
        User user = new User();
        // componentsName lists only the fields User declares itself, in declaration order, so
        // Base's id is absent.
        assertEquals(Arrays.asList("name", "age"), ReflectTools.componentsName(user));
        assertEquals(Integer.class, ReflectTools.componentsType("age", User.class));
        // componentsType looks only at User's own fields, so the inherited id gives null.
        assertNull(ReflectTools.componentsType("id", User.class));
        Map<String, Object> nameAndValue = ReflectTools.componentsNameAndValue(user);
        assertEquals(Arrays.asList("name", "age"), nameAndValue.get("key"));
        assertEquals(Arrays.asList("tom", 3), nameAndValue.get("value"));
        // componentsNameAndValueByMethod reads through getters, and only name has one, so age is
        // left out.
        assertEquals(Map.of("name", "tom"), ReflectTools.componentsNameAndValueByMethod(user));

        assertEquals(3, ReflectTools.getValueByName("age", user));
        // An unknown field name gives null rather than an exception.
        assertNull(ReflectTools.getValueByName("missing", user));
        ReflectTools.setValueByName("age", 4, user);
        assertEquals(4, user.age);
        // setValueByName also sees only User's own fields, so writing the inherited id throws
        // NoSuchFieldException.
        assertThrows(NoSuchFieldException.class, () -> ReflectTools.setValueByName("id", "x", user));

        Field name = User.class.getDeclaredField("name");
        // Goes through setName, which prefixes "set:", so "ann" is stored as "set:ann" and getName
        // returns it.
        ReflectTools.setValueByNameInokeMethod(name, "ann", user);
        assertEquals("set:ann", ReflectTools.getValueByNameInokeMethod(name, user));

        // getAllFields puts the subclass's fields first, then those of the superclass.
        assertEquals(Arrays.asList("name", "age", "id"),
                ReflectTools.getAllFields(User.class).stream().map(Field::getName).collect(Collectors.toList()));
        assertEquals("b1", ReflectTools.getValue(Base.class.getDeclaredField("id"), user));
    }
}
