/*
 * Converts between Java objects, JSON text, maps and lists with one statically configured Jackson
 * ObjectMapper, and finds single nodes in a JSON document by dotted path. Class initialization
 * runs the static block before any method, so MAPPER is fully configured when first used;
 * listToJson and jsonToMapList instead build a fresh default ObjectMapper. Failures are caught and
 * turned into null, usually after logging. The findPath overloads chain: the two-argument one
 * walks to the node, the four-argument one binds it, and the three-argument one coerces it to the
 * requested class.
 */
package com.elsazo.framework.common.tools;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonTools {
	
	private static Logger log = LoggerFactory.getLogger(JsonTools.class);
	
	private final static ObjectMapper MAPPER;

	private final static JsonFactory JSONFACTORY;
	
	static {
		MAPPER = new ObjectMapper();
		// 不允许使用未带引号的字段名
		MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, false);

		// 日期不序列化为时间戳
		MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		// 允许未转义的控制字符
		MAPPER.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		// 忽略未定义的字段
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// 设置时间格式
		MAPPER.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

		// 注册JAVA8时间模块
		JavaTimeModule timeModule = new JavaTimeModule();
		// Explicit formatters replace JavaTimeModule's ISO defaults, so LocalDate reads and writes
		// as yyyy-MM-dd and LocalDateTime as yyyy-MM-dd HH:mm:ss with a space, matching the
		// java.util.Date format above; other layouts fail to parse.
		timeModule.addDeserializer(LocalDate.class, new LocalDateDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
		timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		timeModule.addSerializer(LocalDate.class, new LocalDateSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
		timeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		MAPPER.registerModule(timeModule).registerModule(new Jdk8Module());
		
		JSONFACTORY = new JsonFactory();
	}
	
	private JsonTools() {
		
	}

	public static String beanToJson(Object t) {
		StringWriter sw = new StringWriter(300);

		try (JsonGenerator jsonGenerator = JSONFACTORY.createGenerator(sw)) {
			// writeValue flushes the generator by default (FLUSH_AFTER_WRITE_VALUE), so the writer
			// already holds the full text when toString is read, before try-with-resources closes
			// the generator.
			MAPPER.writeValue(jsonGenerator, t);
			return sw.toString();
		} catch (Exception e) {
			log.error("beanToJson failed,error:" + e.getMessage() + " class:" + t.getClass(), e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T jsonToBean(String json, Class<?> clz) {

		try {
			return (T) MAPPER.readValue(json, clz);
		} catch (Exception e) {
			log.error("jsonToBean failed,json:" + json + " class:" + clz, e);
			return null;
		}
	}

	public static Map<String, Object> beanToMap(Object t) {
		try {
			// Round-trips through JSON text, so the map holds the serialized form: dates become
			// strings in the configured patterns and nested beans become nested maps. Any failure,
			// including a null from beanToJson, returns null without logging.
			return MAPPER.readValue(beanToJson(t), HashMap.class);
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> jsonToMap(String json, boolean collToString) {

		try {

			Map<String, Object> map = MAPPER.readValue(json, HashMap.class);
			// Only top-level values are rewritten: for {"a":[1,2],"b":1}, "a" becomes the string
			// [1,2] and "b" stays 1. setValue during iteration is allowed because it doesn't
			// change the map's structure.
			if (collToString) {
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if (entry.getValue() instanceof Collection || entry.getValue() instanceof Map) {
						entry.setValue(beanToJson(entry.getValue()));
					}
				}
			}

			return map;
		} catch (Exception e) {
			log.error("jsonToMap failed,json:" + json, e);
			return null;
		}
	}
	
	public static String listToJson(List<Map<String, String>> list) {
		
		StringWriter sw = new StringWriter();
		
		try (JsonGenerator jsonGenerator = JSONFACTORY.createGenerator(sw)) {
			// A fresh default ObjectMapper is used, so the settings and date formats configured on
			// MAPPER don't apply to this output.
			new ObjectMapper().writeValue(jsonGenerator, list);
			jsonGenerator.flush();
			return sw.toString();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		}
	}
	
	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> jsonToMapList(String json) {
		
		if(json == null || "".equals(json.trim())) {
			return null;
		}
		
		try (JsonParser jsonParse = JSONFACTORY.createParser(new StringReader(json))) {

			return new ObjectMapper().readValue(jsonParse, ArrayList.class);
		} catch (Exception e) {
			log.error("jsonToMapList failed,json:" + json, e);
			return null;
		}
	}

	public static <T> T findPath(String json, String path, Class<T> classType) {

		Object object = findPath(json, path, classType, null);
		if (object == null) {
			return null;
		}
		// An exact class match is returned as is; otherwise the value's toString goes to
		// StringTools.coverTo, which parses boxed numbers, Boolean and BigDecimal and yields null
		// when parsing fails.
		if (object.getClass() == classType) {
			return (T) object;
		}
		return StringTools.coverTo(object.toString(),classType, null);
	}

	@SuppressWarnings("unchecked")
	public static <T, R> Object findPath(String json, String path, Class<T> innerClassType, Class<R> returnType) {

		JsonNode jsonNode = findPath(json, path);

		if (jsonNode != null) {
			// Only exactly Collection.class selects parametric binding with innerClassType as
			// element type; any other returnType is ignored. The node is re-serialized to text and
			// parsed again to bind it.
			if (returnType == Collection.class) {
				return jsonToBean(jsonNode.toString(), returnType, innerClassType);
			} else {
				return jsonToBean(jsonNode.toString(), innerClassType);
			}
		}

		return null;
	}

	/**
	 * 按"."分段逐级查找节点，数组下标用[n]表示；找不到某一段时返回上一级的结果
	 */
	public static JsonNode findPath(String json, String path) {

		if (!StringTools.isNotBlank(path)) {
			return null;
		}

		try {

			JsonNode jsonNode = MAPPER.readTree(json);
			String[] subPath = path.split("\\.");
			JsonNode result = null;
			boolean first = true;

			// result holds the last node found and becomes the node searched from the second
			// segment on, so a missing segment stops the walk; if the first segment is missing,
			// result is still null.
			for (String item : subPath) {

				if (first) {
					first = false;
				} else {
					jsonNode = result;
				}

				// An index applies to the node reached by the previous segment, so an element is
				// its own segment: for {"list":[{"id":5}]}, "list.[0].id" reaches the node 5. A
				// single segment "list[0]" on an object is looked up as a field literally named
				// list[0].
				if (item.contains("[") && jsonNode.isArray()) {

					// Splitting "[2]" on either bracket gives "" and "2"; a non-numeric index
					// throws NumberFormatException, which propagates out of this method.
					String index = item.split("\\[|]")[1];
					if (!jsonNode.has(Integer.parseInt(index))) {
						break;
					}
					result = jsonNode.get(Integer.parseInt(index));

					continue;
				}

				if (!jsonNode.has(item)) {
					break;
				}

				result = jsonNode.get(item);
			}

			return result;
		} catch (JsonProcessingException e) {
			log.error("findPath failed,json:" + json, e);
			return null;

		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static JavaType getCollectionType(Class<?> collectionClass, Class<?>... elementClasses) {

		// For example getCollectionType(ArrayList.class, User.class) builds ArrayList<User>, so
		// elements bind as User rather than as maps.
		return MAPPER.getTypeFactory().constructParametricType(collectionClass, elementClasses);
	}

	public static <T> List<T> jsonToList(String json, Class<T> clazz) {

		JavaType javaType = getCollectionType(ArrayList.class, clazz);
		List<T> list = null;
		try {
			list = MAPPER.readValue(json, javaType);
		} catch (IOException e) {
			log.error("jsonToList failed,json:" + json, e);
		} // 如果是Map类型，将第二个参数换成Map的class即可
		return list;
	}
	
	public static <R, T> R jsonToBean(String json, Class<R> type, Class<T> parametricType) {

		JavaType javaType = JsonTools.getCollectionType(type, parametricType);
		R result = null;
		try {
			result = MAPPER.readValue(json, javaType);
		} catch (IOException e) {
			log.error("jsonToBean failed,json:" + json, e);
		} 
		
		return result;
	}
	
}
