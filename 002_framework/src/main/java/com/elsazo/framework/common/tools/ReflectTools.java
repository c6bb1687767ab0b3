/*
 * Reads and writes object state by reflection, either directly on fields or through getters and
 * setters looked up by name. The field methods search only fields declared on the object's own
 * runtime class; getAllFields alone also walks superclasses. Field reads and writes record
 * isAccessible, force access, then restore the earlier flag. Accessor names are built with
 * StringTools.firstLetterToUpper.
 */
package com.elsazo.framework.common.tools;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReflectTools {
	
	private static final Logger log = LoggerFactory.getLogger(ReflectTools.class);

	private ReflectTools() {

	}
	
	/**  
	 * 获得指定类object的所有实例变量名称集合 
	 * @param object
	 */  
	public static List<String> componentsName(Object object) {  
	    // Lists fields declared on the runtime class itself, static ones included and inherited
	    // ones excluded.
	    Field[] fields = object.getClass().getDeclaredFields();
	    List<String> fieldNames = new ArrayList<>();
	    for (int i = 0; i < fields.length; i++) {  
	        String varName = fields[i].getName(); // 获取实例变量名称
	        boolean accessFlag = fields[i].isAccessible();
	        fields[i].setAccessible(true);
	        fieldNames.add(varName);
	        fields[i].setAccessible(accessFlag);
	    }  

		return fieldNames;
	}

	public static Class<?> componentsType(String field, Class<?> clazz) {

		Field[] fields = clazz.getDeclaredFields();
		Class<?> type = null;
		// There is no early exit, but field names are unique within one class, so the result is
		// that field's declared type or null when none matches.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equals(field)) {
				boolean accessFlag = fields[i].isAccessible();
				fields[i].setAccessible(true);
				type = fields[i].getType();
				fields[i].setAccessible(accessFlag);
			}
		}

		return type;
	}
	
	
	/**  
	 * 获得指定类object实例变量的名称和值  
	 * @param object
	 * @throws IllegalArgumentException  
	 * @throws IllegalAccessException  
	 */  
	public static Map<String, Object> componentsNameAndValue(Object object) throws IllegalArgumentException, IllegalAccessException {  
		Field[] fields = object.getClass().getDeclaredFields();
		Map<String, Object> nameAndValue = new HashMap<>();
		List<String> fieldNames = new ArrayList<>();
		List<Object> fieldValues = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) { 
			boolean accessFlag = fields[i].isAccessible();
			fields[i].setAccessible(true);
			String varName = fields[i].getName(); // 获取实例变量名称
			Object varValue = fields[i].get(object);
			fieldNames.add(varName);
			fieldValues.add(varValue);
			fields[i].setAccessible(accessFlag);
		}
		// Two parallel lists are stored: element i of "value" belongs to the field named at
		// element i of "key". Fields id=7 and name="a" give key [id, name] and value [7, a], in
		// getDeclaredFields order.
		nameAndValue.put("value", fieldValues);
		nameAndValue.put("key", fieldNames);
		return nameAndValue;
	}  
	
	 
	/**  
	 * 获得指定类object属性的名称和值 
	 * @param object
	 * @throws IllegalArgumentException  
	 * @throws IllegalAccessException  
	 */  
	public static Map<String, Object> componentsNameAndValueByMethod(Object object) throws IllegalArgumentException, IllegalAccessException {  
		// Only this class's own methods are scanned, so inherited getters are skipped; each method
		// whose name starts with get is invoked with no arguments.
		Method[] methods = object.getClass().getDeclaredMethods();
		Map<String, Object> nameAndValue = new HashMap<>();
		
		for (int i = 0; i < methods.length; i++) {
			methods[i].setAccessible(true);
			String varName = methods[i].getName();
			// getName becomes name by dropping the prefix and lower-casing the next letter. A
			// method named exactly get leaves an empty string, and charAt(0) throws
			// StringIndexOutOfBoundsException.
			if(varName.startsWith("get")){
				String name = varName.substring("get".length());
				name = String.valueOf(name.charAt(0)).toLowerCase() + name.substring(1);
				Object value;
				try {
					value = methods[i].invoke(object);
					nameAndValue.put(name, value);
				} catch (InvocationTargetException e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return nameAndValue;
	} 
	
	
	/**  
	 * 获得指定类object实例变量的值  
	 * @param object
	 * @throws IllegalArgumentException  
	 * @throws IllegalAccessException  
	 * @throws SecurityException  
	 */  
	public static Object getValueByName(String name, Object object) throws IllegalArgumentException, IllegalAccessException, SecurityException{  
		
		Field f = null;
		try {
			// A missing field is logged and yields null instead of NoSuchFieldException; inherited
			// fields are never found here.
			f = object.getClass().getDeclaredField(name);
		} catch (NoSuchFieldException e) {
			log.error(e.getMessage(), e);
		}
		
		if(f == null) {
			return null;
		}
		
		boolean accessFlag = f.isAccessible();
		f.setAccessible(true);
		Object o =  f.get(object);
		f.setAccessible(accessFlag);

		return o;
	}  
	
	
	/**  
	 * 设置指定类object实例变量的值  
	 * @param name 
	 * @param value 
	 * @param object
	 * @throws IllegalArgumentException  
	 * @throws IllegalAccessException  
	 * @throws NoSuchFieldException 
	 * @throws SecurityException  
	 */  
	public static Object setValueByName(String name, Object value, Object object) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {  
		
		Field f = object.getClass().getDeclaredField(name);

		return setValueByName(f, value, object);
	}  
	
	// 设置指定类object某个字段的值  
		public static Object setValueByName(Field field, Object value, Object object) throws IllegalArgumentException, IllegalAccessException, SecurityException, NoSuchFieldException {    
			boolean accessFlag = field.isAccessible();
			field.setAccessible(true);
			
			// set rejects a value that doesn't fit the field type with IllegalArgumentException;
			// the object is returned for chaining.
			field.set(object, value);
			
			field.setAccessible(accessFlag);

			return object;
		}  
	
	// 反射方式执行（将value赋给field，需要有setter）指定类object实例变量的值  
	public static Object setValueByNameInokeMethod(Field field,Object value,Object object) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {      
	    StringBuilder methodName = new StringBuilder("set");    
	    methodName.append(StringTools.firstLetterToUpper(field.getName()));    
	    // getMethod finds public methods only, inherited ones included, and the parameter must
	    // equal the field's declared type exactly: an int field count needs setCount(int).
	    Method method = object.getClass().getMethod(methodName.toString(), field.getType());    
	    method.invoke(object, value);    
	    return object;  
	}

	// 返回指定field字段的value   
	public static Object getValueByNameInokeMethod(Field field, Object object) throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {      
	    StringBuilder methodName = new StringBuilder("get");    
	    methodName.append(StringTools.firstLetterToUpper(field.getName()));    
	    // Field name maps to getName(); a boolean field read through an is-prefixed getter is not
	    // found and NoSuchMethodException is thrown.
	    Method method = object.getClass().getMethod(methodName.toString());    
	    return method.invoke(object);
	}	
	
	/**
	 * 列出类及其所有父类声明的属性（包含static属性）
	 * @param clazz
	 */
	public static List<Field> getAllFields(Class<?> clazz) {
		List<Field> result = new ArrayList<>();
		if (clazz == null)
			return result;
		// The class's own fields come first, then each superclass's in turn; recursion ends when
		// getSuperclass returns null after Object, or at once for interfaces. A shadowed name
		// appears once per declaring class.
		for (Field f : clazz.getDeclaredFields()) {
			result.add(f);
		}
		// 递归调用
		result.addAll(getAllFields(clazz.getSuperclass()));
		
		return result;
	}
	
	public static Object getValue(Field f, Object object) throws IllegalArgumentException, IllegalAccessException{  
		
		// Same access-restoring read as getValueByName, for a Field the caller already holds, such
		// as one from getAllFields, so inherited fields can be read too.
		boolean accessFlag = f.isAccessible();
		f.setAccessible(true);
		Object o =  f.get(object);
		f.setAccessible(accessFlag);

		return o;
	}  
}
