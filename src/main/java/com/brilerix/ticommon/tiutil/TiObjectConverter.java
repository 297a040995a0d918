/*
 * Converts between plain objects and TiMessage header lists by reflection: each public field
 * carrying TiFieldAnnotation is bound to the header whose type byte equals the annotation id.
 * getMessage walks an object's bound fields and emits headers, and getBytes serializes that
 * message. getObject parses bytes back and fills a new instance. Both directions share one cache
 * of per-class field tables, recurse for nested objects and object lists, and switch on the same
 * type names, so the wire form of each field type must stay symmetric between them.
 */
package com.brilerix.ticommon.tiutil;

import com.brilerix.ticommon.timessage.TiHeader;
import com.brilerix.ticommon.timessage.TiMessage;
import com.brilerix.ticommon.timessage.TiMessageParser;
import com.brilerix.ticommon.timessage.TiRequest;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;

public class TiObjectConverter {
	/**
	 * Keys for the switches on Field.getType().getName(): boxed types use their full class name,
	 * primitives their keyword, and byte[] its JVM descriptor.
	 */
	public static final String INTEGER = "java.lang.Integer";
	public static final String Int = "int";
	public static final String LONG = "java.lang.Long";
	public static final String Long = "long";
	public static final String STRING = "java.lang.String";
	public static final String BYTEARRAY = "[B";
	public static final String ARRAYLIST = "java.util.ArrayList";
	public static final String BOOLEAN = "boolean";

	/**
	 * Maps a class's binary name to a 256-slot table indexed by annotation id & 0xff, with null in
	 * slots that have no bound field; an entry is built the first time a class is seen and is
	 * never removed.
	 */
	private final static HashMap<String, Field[]> fieldCache = new HashMap<String, Field[]>();
	/**
	 * Returns null when the bytes do not parse, when the message has no headers, or when any
	 * exception is thrown while building or filling the instance; the exception is printed, not
	 * rethrown.
	 */
	public static <E> E getObject(Class<E> classtype, byte[] tibytes){
		try{
			E obj = null;
			TiMessage msg = TiMessageParser.parse(tibytes);
			if(msg == null){
				return null;
			}
			if(msg.getHeaders().size() ==0){
				return null;
			}
			// newInstance needs an accessible no-argument constructor; a failure here lands in the
			// catch below and yields null.
			obj = classtype.newInstance();
			String classFullName = classtype.getName();
			Field[] fields = fieldCache.get(classFullName);
			if(fields == null){
				// getFields returns only public fields, inherited ones included, so an annotated
				// non-public field is never bound.
				Field[] fs = classtype.getFields();
				fields = new Field[256];
				for (int i = 1; i <= fs.length; i++) {
					TiFieldAnnotation nn = fs[i - 1]
							.getAnnotation(TiFieldAnnotation.class);
					if (nn != null) {
						// Masking maps negative ids into the upper half, e.g. id (byte)-1 lands in
						// slot 255; two fields with the same id leave only the later one in the
						// slot.
						fields[(int) nn.id()& 0xff] = fs[i - 1];
					}
				}
				fieldCache.put(classFullName, fields);
			}
			for (TiHeader hd : msg.getHeaders()) {
				// A header without a value is skipped entirely, so it neither sets a scalar nor
				// creates a list.
				if(hd.getValue() == null){
					continue;
				}
				// The header type is masked the same way as the annotation id, so both index the
				// same slot.
				int fieldID = (int)hd.getType() & 0xff;
				if (fieldID < fields.length) {
					Field f = (Field) fields[fieldID];
					if (f == null) {
						continue;
					}
					TiFieldAnnotation tf = (TiFieldAnnotation)f.getAnnotation(TiFieldAnnotation.class);
					if (tf == null) {
						continue;
					}

					String typename = f.getType().getName();
					switch (typename) {
					case STRING:
						f.set(obj,hd.getString());
						break;
					case Int:
						f.setInt(obj,hd.getInt());
						break;
					case INTEGER:
						f.set(obj, hd.getInt());
						break;
					case Long:
						f.setLong(obj, hd.getLong());
						break;
					case LONG:
						f.set(obj, hd.getLong());
						break;
					case BOOLEAN:
						// Sets true for every header that reaches this point; getMessage writes a
						// boolean only when it is true, so an absent header leaves the field
						// false.
						f.setBoolean(obj, hd==null?false:true);
						break;
					case BYTEARRAY: {
						f.set(obj, hd.getValue());
					}
						break;
					case ARRAYLIST:
						// List fields are filled one header at a time: every header with this id
						// appends one element, so repeated headers rebuild the list in message
						// order.
						switch (((TiFieldAnnotation) tf).fieldtype()) {
						case BytesArray:{
							@SuppressWarnings("unchecked")
							ArrayList<byte[]> arraylist = (ArrayList<byte[]>) f.get(obj);
							// The list is created on the first matching header and stored on the
							// object, so later headers append to the same instance; a header with
							// an empty value leaves the list empty.
							if (arraylist == null) {
								arraylist = new ArrayList<byte[]>();
								f.set(obj, arraylist);
							}
							if(hd.getValue()!=null&&hd.getValue().length>0){
								arraylist.add((byte[])hd.getValue());
							}
							break;}
						case IntArray:{
							@SuppressWarnings("unchecked")
							ArrayList<Integer> arraylist = (ArrayList<Integer>) f.get(obj);
							if (arraylist == null) {
								arraylist = new ArrayList<Integer>();
								f.set(obj, arraylist);
							}
							if(hd.getValue()!=null&&hd.getValue().length>0){
								arraylist.add(hd.getInt());
							}
							break;}
						case LongArray:{
							@SuppressWarnings("unchecked")
							ArrayList<Long> arraylist = (ArrayList<Long>) f.get(obj);
							if (arraylist == null) {
								arraylist = new ArrayList<Long>();
								f.set(obj, arraylist);
							}
							if(hd.getValue()!=null&&hd.getValue().length>0){
								arraylist.add(hd.getLong());
							}
							break;}
						case ObjectArray:
							try {
								ArrayList arraylist = (ArrayList) f.get(obj);
								if (arraylist == null) {
									arraylist = new ArrayList();
									f.set(obj, arraylist);
								}
								if(hd.getValue()!=null&&hd.getValue().length>0){
									// The element class comes from the field's first generic type
									// argument, e.g. an ArrayList<Foo> field decodes each header
									// value as a Foo; elements that decode to null are dropped.
									Object ss = (Object) getObject((Class<?>) ((ParameterizedType)f.getGenericType()).getActualTypeArguments()[0], (byte[])hd.getValue());
									if(ss!=null){
										arraylist.add(ss);
									}
								}
							} catch (SecurityException e) {
								e.printStackTrace();
							}
							break;
						case StringArray:{
							@SuppressWarnings("unchecked")
							ArrayList<String> arraylist = (ArrayList<String>) f.get(obj);
							if (arraylist == null) {
								arraylist = new ArrayList<String>();
								f.set(obj, arraylist);
							}
							if(hd.getValue()!=null&&hd.getValue().length>0){
								arraylist.add(hd.getString());
							}
							break;}
						default:
							break;
						}
						break;

					default: // Object Type
						// Fields of any other type are decoded only when annotated as Object, by
						// recursing on the header value with the field's declared type.
						if (tf.fieldtype() == TiFieldAnnotation.TiFieldType.Object) {
							f.set(obj,
									(Object) getObject((Class<?>) f.getGenericType(), (byte[])hd.getValue()));
						} 

						break;

					}
				}
			}
			return obj;
		}catch(Exception exx){
			exx.printStackTrace();
		}
		return null;
	}

	/**
	 * Serializes whatever getMessage returns, including its fallback message for null or failed
	 * input.
	 */
	public static byte[] getBytes(Object obj){
		return getMessage(obj).toBytes();
	}
	
	/**
	 * A null object and a reflection failure both yield a TiMessage built from id 1 alone.
	 */
	public static TiMessage getMessage(Object obj){
		if (obj == null) {
			return new TiMessage((byte)1);
		}
		Class<?> classtype = obj.getClass();
		String classFullName = classtype.getName();
		Field[] fields = fieldCache.get(classFullName);
		if (fields == null) {
			Field[] fs = classtype.getFields();
			fields = new Field[256];
			for (int i = 1; i <= fs.length; i++) {
				TiFieldAnnotation nn = fs[i - 1]
						.getAnnotation(TiFieldAnnotation.class);
				if (nn != null) {
					fields[(int) nn.id()& 0xff] = fs[i - 1];
				}
			}
			fieldCache.put(classFullName, fields);
		}
		try {
			TiRequest tiMessage;

			TiClassAnnotation tca = (TiClassAnnotation) classtype
					.getAnnotation(TiClassAnnotation.class);
			// The request id comes from the class's TiClassAnnotation, falling back to 1.
			if (tca != null) {
				tiMessage = new TiRequest(tca.id());
			} else {
				tiMessage = new TiRequest((byte)1);
			}

			// Walking the table by slot emits headers in ascending masked-id order, not in
			// declaration order.
			for (int i = 0; i < fields.length; i++) {
				Field f = (Field) fields[i];
				if (f == null) {
					continue;
				}
				// setAccessible lets get succeed even when the declaring class itself is not
				// public.
				f.setAccessible(true);
				Object value = f.get(obj);
				// Null values are omitted, so on decode the field keeps whatever value the
				// constructor gave it.
				if (value == null) {
					continue;
				}
				TiFieldAnnotation tf = f
						.getAnnotation(TiFieldAnnotation.class);
				if (tf == null) {
					continue;
				}

				switch (f.getType().getName()) {

				case STRING:
					tiMessage.addHeader(new TiHeader(tf.id(), (String)value));
					break;
				case Int: {
					tiMessage.addHeader(new TiHeader(tf.id(), f.getInt(obj)));
				}
					break;
				case INTEGER: {
					tiMessage.addHeader(new TiHeader(tf.id(), (Integer)value));
				}
					break;
				case Long: {
					tiMessage.addHeader(new TiHeader(tf.id(), f.getLong(obj)));
				}
					break;
				case LONG: {
					tiMessage.addHeader(new TiHeader(tf.id(), (Long)value));
				}
					break;
				case BOOLEAN:
					// Only true is written, as an int header of 1; false is encoded by the
					// header's absence.
					if (f.getBoolean(obj)) {
						tiMessage.addHeader(new TiHeader(tf.id(), (int) 1));
					}
					break;

				case BYTEARRAY: {
					tiMessage.addHeader(new TiHeader(tf.id(), (byte[])value));
				}
					break;

				case ARRAYLIST:
					switch (tf.fieldtype()) {
					case BytesArray: {
						@SuppressWarnings("unchecked")
						ArrayList<byte[]> al = (ArrayList<byte[]>) value;
						// An empty list still emits one header carrying only the id, so its
						// presence is recorded; a non-empty list emits one header per element in
						// list order.
						if (al.size() == 0) {
							tiMessage.addHeader(new TiHeader(tf.id()));
							break;
						}
						for (byte[] kv : al) {
							tiMessage.addHeader(new TiHeader(tf.id(), kv));
						}
						break;
					}
					case IntArray: {
						@SuppressWarnings("unchecked")
						ArrayList<Integer> al = (ArrayList<Integer>) value;
						if (al.size() == 0) {
							tiMessage.addHeader(new TiHeader(tf.id()));
							break;
						}
						for (int kv : al) {
							tiMessage.addHeader(new TiHeader(tf.id(), kv));
						}
						break;
					}
					case LongArray: {
						@SuppressWarnings("unchecked")
						ArrayList<Long> al = (ArrayList<Long>) value;
						if (al.size() == 0) {
							tiMessage.addHeader(new TiHeader(tf.id()));
							break;
						}
						for (long kv : al) {
							tiMessage.addHeader(new TiHeader(tf.id(), kv));
						}
						break;
					}
					case ObjectArray: {
						@SuppressWarnings("unchecked")
						ArrayList<Object> al = (ArrayList<Object>) value;
						if (al.size() == 0) {
							tiMessage.addHeader(new TiHeader(tf.id()));
							break;
						}
						for (Object kv : al) {
							// Each element is serialized by recursing through getBytes; a null
							// element becomes the fallback message of getMessage(null).
							tiMessage.addHeader(new TiHeader(tf.id(), getBytes(kv)));
						}
						break;
					}
					case StringArray: {
						@SuppressWarnings("unchecked")
						ArrayList<String> al = (ArrayList<String>) value;
						if (al.size() == 0) {
							tiMessage.addHeader(new TiHeader(tf.id()));
							break;
						}
						for (String kv : al) {
							tiMessage.addHeader(new TiHeader(tf.id(), kv));
						}
						break;
					}
					default:
						break;
					}
					break;

				default:
					// Non-list fields annotated as Object are nested as the bytes of their own
					// serialized message.
					if (tf.fieldtype() == TiFieldAnnotation.TiFieldType.Object) {
						tiMessage.addHeader(new TiHeader(tf.id(), getBytes(value)));
					}

					break;

				}
			}
			return tiMessage;

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return new TiMessage((byte)1);
	}
	/**
	 * Builds or fetches the same cached table the converters use, so callers can look up the bound
	 * field for a masked id.
	 */
	public static Field[] getFields(Class<?> classtype){
		String classFullName = classtype.getName();
		Field[] fields = fieldCache.get(classFullName);
		if (fields == null) {
			Field[] fs = classtype.getFields();
			fields = new Field[256];
			for (int i = 1; i <= fs.length; i++) {
				TiFieldAnnotation nn = fs[i - 1]
						.getAnnotation(TiFieldAnnotation.class);
				if (nn != null) {
					fields[(int) nn.id()& 0xff] = fs[i - 1];
				}
			}
			fieldCache.put(classtype.getName(), fields);
		}
		return fields;
	}

}
