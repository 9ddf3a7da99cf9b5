/*
 * Builds Android ContentValues from an object's declared fields by reflection, either all of them
 * under their own names or only those named in a JSON map that gives each field its column key.
 * The String overload parses the JSON and turns a parse error into IllegalArgumentException.
 */
package luck.technology.easyreaderlib.util;

import android.content.ContentValues;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentUtils {

	public static ContentValues values(Object obj) {
		return values(obj, (JSONObject)null);
	}
	
	public static ContentValues values(Object obj, String json) {
		try {
			return values(obj, json != null ? new JSONObject(json) : null);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Fields come from the runtime class only, not its superclasses. Transient fields, and fields
	 * whose type is not a primitive or boxed number, a boolean, String or byte[], are skipped.
	 * Example: json {"title":"book_title"} puts the value of field title under key book_title.
	 */
	public static ContentValues values(Object obj, JSONObject json) {

		final ContentValues values = new ContentValues();
		
		Field[] fields;
		
		if (json != null) {
			
			Iterator<String> keys = json.keys();
			
			fields = new Field[json.length()];
			
			for (int i = 0; keys.hasNext(); ++i) {
				try {
					// A JSON key that names no declared field aborts the whole call with a
					// RuntimeException.
					fields[i] = obj.getClass().getDeclaredField(keys.next());
				} catch (NoSuchFieldException e) { throw new RuntimeException(e); }
			}
			
		} else {
			fields = obj.getClass().getDeclaredFields();
		}
		
		for (Field field : fields) {
			
			if (Modifier.isTransient(field.getModifiers())) continue;
			
			// Needed to read private fields; a null value in a boxed or String field is stored as
			// a null column.
			field.setAccessible(true);
			
			Class<?> type = field.getType();
			
			try {
				
				String key = json == null ? field.getName() : json.getString(field.getName());
				
				if (type.equals(int.class) || type.equals(Integer.class)) { values.put(key, (Integer)field.get(obj)); }
				else if (type.equals(long.class) || type.equals(Long.class)) { values.put(key, (Long)field.get(obj)); }
				else if (type.equals(short.class) || type.equals(Short.class)) { values.put(key, (Short)field.get(obj)); }
				else if (type.equals(byte.class) || type.equals(Byte.class)) { values.put(key, (Byte)field.get(obj)); }
				else if (type.equals(float.class) || type.equals(Float.class)) { values.put(key, (Float)field.get(obj)); }
				else if (type.equals(double.class) || type.equals(Double.class)) { values.put(key, (Double)field.get(obj)); }
				else if (type.equals(boolean.class) || type.equals(Boolean.class)) { values.put(key, (Boolean)field.get(obj)); }
				else if (type.equals(String.class)) { values.put(key, (String)field.get(obj)); }
				else if (type.equals(byte[].class)) { values.put(key, (byte[])field.get(obj)); }
				
			} catch (IllegalAccessException e) { throw new RuntimeException(e); }
			
			catch (JSONException e) { throw new IllegalArgumentException(e); }
			
		}
		
		return values;
	}

}
