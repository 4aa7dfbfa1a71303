package com.drabetra.rpom;

import com.drabetra.rpom.annotaions.RequestParam;
import com.drabetra.rpom.exception.RequestParamConversionException;
import com.drabetra.rpom.exception.RpomException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Rpom {
	
	/**
	 * Static, so the separator is shared by every Rpom instance in the JVM. The static
	 * getListTypeParams also reads it.
	 */
	private static String PARAM_NAME_SEPARATOR = "_";
	
	private static final Logger log = LoggerFactory.getLogger(Rpom.class);
	
	/**
	 * Change a delimitter in request object params. 
	 * Default request parameter name is a field name. Custom class name delimiter is '_'. 
	 * For example, filed name=searchCriteries type=SearchFriendCriteria which contains a filed firstName, 
	 * you can define request paramet in such way:
	 * searchCriteries_firstName=value
	 * @param sign - symbol which will be used as delimitter between custom object name and it's fields
	 */
	public void setParamNameSeparator(char sign){
		// This changes the separator for all instances at once, not only for this object.
		PARAM_NAME_SEPARATOR = new String(new char[] {sign});
	}
	
	/**
	 * Load java object <b>bean</b> with values from <b>request</b> object
	 * @param request The request we are processing
	 * @param bean The object to load values from request.
	 * @throws RpomException 
	 */
	public void readParams(ServletRequest request, Object bean) throws RpomException {
		// The rethrown RpomException carries only the bean class name. The message and cause of
		// the inner exception are not chained into it.
		try {
			readParams(getParameterMap(request), bean);
		} catch (RpomException e) {
			throw new RpomException("Exception during loading parameters to '" + bean.getClass().getName() +
									"' values from request object.");
		}
	}
	
	private void readParams(Map<String, Object> params, Object obj) 
			throws RpomException {
		Class clazz = obj.getClass();
		try {
			for (Field f: clazz.getDeclaredFields()) {
				if (f.isAnnotationPresent(RequestParam.class)) {
					RequestParam fieldAnnotation = f.getAnnotation(RequestParam.class);
					String param = f.getName();
					
					// An empty param() means the request key is the field name itself.
					if(!"".equals(fieldAnnotation.param())) {
						param = fieldAnnotation.param();
					}
					
					Class fType = f.getType();
					// String.class in type() acts as "not set". The declared field type is used
					// instead, so a field cannot be forced to String through the annotation.
					if(!String.class.equals(fieldAnnotation.type())) {
						fType = fieldAnnotation.type();
					}
					
					// The setter is always found by the field name, even when param() renames the
					// request key. It must be public and take exactly fType. If it is missing,
					// NoSuchMethodException reaches the outer catch, becomes an RpomException, and
					// the remaining fields are not processed.
					Method setter = getPublicMethod(clazz, "set" + initCap(f.getName()), fType);
					
					if(setter != null && setter.getReturnType().getClass().isAssignableFrom(f.getType().getClass())) {
						// For a List field, every distinct request key that starts with param
						// becomes one element, converted to ListType(). The elements follow the
						// iteration order of the parameter map's key set.
						if(List.class.equals(fType)) {
							List<String> listParams = getListTypeParams(params.keySet(), param);
							
							List<Object> listValue = new ArrayList<Object>();
							for(String p: listParams) {
								listValue.add(readFieldParam(params, p, fieldAnnotation.ListType()));
							}
							
							try {
								setter.invoke(obj, new Object[] {listValue});
							} catch (IllegalArgumentException e) {
								log.error("IllegalArgumentException during invoke setter method for field '" + f.getName() + "' " +
										"on '" + obj.getClass().getName() + "': " + e.getMessage());
							} catch (IllegalAccessException e) {
								log.error("IllegalAccessException during invoke setter method for field '" + f.getName() + "' " + 
										"on '" + obj.getClass().getName() + "': " + e.getMessage());
							} catch (InvocationTargetException e) {
								log.error("InvocationTargetException during invoke setter method for field '" + f.getName() + "' " +
										"on '" + obj.getClass().getName() + "': " + e.getMessage());
							}
						} else if (isPrimitiveType(fType)) {
							invokeMethod(obj, setter, fType, params, param);
						} else {
							try {
								setter.invoke(obj, new Object[] {readFieldParam(params, param, fType)});
							} catch (IllegalArgumentException e) {
								log.error("IllegalArgumentException during invoke setter method for field '" + f.getName() + "' " +
										"on '" + obj.getClass().getName() + "': " + e.getMessage());
							} catch (IllegalAccessException e) {
								log.error("IllegalAccessException during invoke setter method for field '" + f.getName() + "' " + 
										"on '" + obj.getClass().getName() + "': " + e.getMessage());
							} catch (InvocationTargetException e) {
								log.error("InvocationTargetException during invoke setter method for field '" + f.getName() + "' " + 
										"on '" + obj.getClass().getName() + "': " + e.getMessage());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any unexpected failure is wrapped, which aborts binding of the fields that come
			// after it. Setter failures caught above are only logged, and the loop continues.
			throw new RpomException(e);
		}	
	}
	
	@SuppressWarnings("unchecked")
	private Map<String, Object> getParameterMap(ServletRequest request) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
		// A repeated name is stored as its String[] of values, any other as a single String. A
		// single name whose value is the empty string gets no entry, so its setter is never called
		// and the field keeps its prior value.
		Enumeration paramEnum = request.getParameterNames();
		while (paramEnum.hasMoreElements()){
			String param = (String) paramEnum.nextElement();
			
			if (request.getParameterValues(param).length > 1) {
				paramMap.put(param, request.getParameterValues(param));
			} else {
				//check if it's not empty
				if(!"".equals(request.getParameter(param)))
					paramMap.put(param, request.getParameter(param));
			}
		}
		
		return paramMap;
	}
	
	/**
	 * Make capital first letter of the string str.
	 * @param str
	 * @return
	 */
	private static String initCap(String str) {
		// Null or empty input yields "", which makes the setter name plain "set".
		if(str == null || "".equals(str)) {
			return "";
		} else {
			String firstLetter = str.substring(0, 1);
			
			// Example: "firstName" becomes "FirstName", giving the setter name "setFirstName".
			return str.replaceFirst(firstLetter, firstLetter.toUpperCase()); 
		}
	}
	
	/**
	 * Try to read java object value for field with name <b>fName</b>. 
	 * The <b>fName</b> name should be processed in advance, to add object level prefix.
	 * @param fName
	 * @return
	 * @throws RequestParamConversionException 
	 */
	private Object readFieldParam(Map<String, Object> params, String fName, Class fType) 
			throws RequestParamConversionException {
		
		// Conversion errors for simple types are logged and swallowed. The caller then receives
		// null, or nothing happens when the key is absent.
		if (isPrimitiveType(fType)) {
			Object result = null;
			try {
				result = getParamValue(params, fName, fType);
			} catch (RequestParamConversionException rpce) {
				log.error(rpce.getMessage());
			}
			return result;
		} else {
			Object result = null;
			
			try {
				// fType needs an accessible no-argument constructor. If creation fails, it is
				// logged and null is returned, and that null is then passed to the setter.
				Class.forName(fType.getName());
				result = fType.newInstance();
				
				for (Field f: fType.getDeclaredFields()) {
					if (f.isAnnotationPresent(RequestParam.class)) {
						RequestParam fieldAnnotation = f.getAnnotation(RequestParam.class);
						String param = f.getName();
						if(!"".equals(fieldAnnotation.param())) {
							param = fieldAnnotation.param();
						}
						
						// Nested keys are built as prefix + separator + name. Example: for fName
						// "criteria" and field firstName, the key is "criteria_firstName". Deeper
						// nesting repeats this, as in "a_b_c".
						param = fName + PARAM_NAME_SEPARATOR + param;
						
						Class fieldType = f.getType();
						if(!String.class.equals(fieldAnnotation.type())) {
							fieldType = fieldAnnotation.type();
						}
						
						try { 
							// When a nested setter is missing, only that field is skipped and
							// logged. This differs from the top level, where the whole bind is
							// aborted.
							Method setter = getPublicMethod(fType, "set" + initCap(f.getName()), fieldType);
							
							if(setter != null && setter.getReturnType().getClass().isAssignableFrom(fieldType.getClass())) {
								if(List.class.equals(fieldType)) {
									List<String> listParams = getListTypeParams(params.keySet(), param);
									
									List<Object> listValue = new ArrayList<Object>();
									for(String p: listParams) {
										try {
											// An element that fails to convert is logged and left
											// out of the list, so the list can be shorter than the
											// number of matching keys.
											listValue.add(readFieldParam(params, p, fieldAnnotation.ListType()));
										} catch (RequestParamConversionException rpce) {
											log.error(rpce.getMessage());
										}
									}
									
									try {
										setter.invoke(result, new Object[] {listValue});
									} catch (IllegalArgumentException e) {
										log.error("IllegalArgumentException during invoke setter method for field '" + f.getName() + "' " + 
												"on '" + result.getClass().getName() + "': " + e.getMessage());
									} catch (IllegalAccessException e) {
										log.error("IllegalAccessException during invoke setter method for field '" + f.getName() + "' " + 
												"on '" + result.getClass().getName() + "': " + e.getMessage());
									} catch (InvocationTargetException e) {
										log.error("InvocationTargetException during invoke setter method for field '" + f.getName() + "' " + 
												"on '" + result.getClass().getName() + "': " + e.getMessage());
									}
								} else if (isPrimitiveType(fieldType)) {
									invokeMethod(result, setter, fieldType, params, param);
								} else {
									try {
										setter.invoke(result, new Object[] {readFieldParam(params, param, fieldType)});
									} catch (IllegalArgumentException e) {
										log.error("IllegalArgumentException during invoke setter method for field '" + f.getName() + "' " + 
												"on '" + result.getClass().getName() + "': " + e.getMessage());
									} catch (IllegalAccessException e) {
										log.error("IllegalAccessException during invoke setter method for field '" + f.getName() + "' " + 
												"on '" + result.getClass().getName() + "': " + e.getMessage());
									} catch (InvocationTargetException e) {
										log.error("InvocationTargetException during invoke setter method for field '" + f.getName() + "' " + 
												"on '" + result.getClass().getName() + "': " + e.getMessage());
									}
								}
							}
						} catch (SecurityException se) {
							log.error("SecurityException during invocation of setter method for request parameter '" + param + "': " + se.getMessage());
						} catch (NoSuchMethodException noSuchMethException) {
							log.error("NoSuchMethodException during invocation of setter method for request parameter '" + param + "': " + noSuchMethException.getMessage());
						} 
					}
				}
			} catch (ClassNotFoundException classNotFoundExc) {
				log.error("ClassNotFoundException during creation of custom type for '" + fName + "': " + classNotFoundExc.getMessage());
			} catch (InstantiationException instantiationExc) {
				log.error("InstantiationException during creation custom type for '" + fName + "': " + instantiationExc.getMessage());
			} catch (IllegalAccessException illegalAccessExc) {
				log.error("IllegalAccessException during creation custom type for '" + fName + "': " + illegalAccessExc.getMessage());
			}
			
			return result;
		} 
	}
	
	/**
	 * Look up the public method of clazz with name <b>methodName</b> and signature <Class<?> .. args>.
	 * @param clazz - The class can contain the method.
	 * @param methodName - Method name.
	 * @param args - Method signature.
	 * @return - the method.
	 * @throws SecurityException 
	 * @throws NoSuchMethodException if the method is not found
	 */
	@SuppressWarnings("unchecked")
	private Method getPublicMethod(Class clazz, String methodName, Class... args) 
			throws SecurityException, NoSuchMethodException {
		Method res = null;
		
		try {
			// Only public methods, including inherited ones, are found. The exceptions are
			// rethrown without the original message.
			res = clazz.getMethod(methodName, args);
		} catch (SecurityException se) {
			throw new SecurityException(se);
		} catch (NoSuchMethodException noSuchMethException) {
			throw new NoSuchMethodException();
		}
		
		return res;
	}

	/**
	 * Select keys in <b>paramSet</b> which starts with <b>searchParam</b> and append them to list.
	 * @param paramSet - Request parameter set.
	 * @param searchParam - The parameter name to search in.
	 * @return - the list which contains request parameters, that starts with <b>searchParam</b>.
	 */
	private static List<String> getListTypeParams(Set<String> paramSet, String searchParam) {
		List<String> paramList = new ArrayList<String>();
		
		for(Iterator<String> it = paramSet.iterator(); it.hasNext();) {
			String param = it.next();
			
			// This is a plain prefix test, so any key beginning with the same text is also
			// matched.
			if(param.startsWith(searchParam)) {
				//if params contains sub component as customer_firstName
				String suffix = param.substring(searchParam.length());
				
				String indexedParam = "";
				// Everything up to the first separator after the prefix identifies the element. A
				// key with no separator after the prefix is itself one element.
				if(suffix.indexOf(PARAM_NAME_SEPARATOR) != -1) {
					indexedParam = searchParam + suffix.substring(0, suffix.indexOf(PARAM_NAME_SEPARATOR));
				} else {
					indexedParam = param;
				}
				
				// Duplicates come from several sub-fields of the same element, and only the first
				// occurrence is kept.
				if(!paramList.contains(indexedParam)) {
					paramList.add(indexedParam);
				}
			}
		}
		
		return paramList;
	}
	
	/**
	 * Try to invoke <b>method</b> with value <b>param</b> presented in request. Parameter argument type is <b>argType</b>.
	 * @param obj The java object on which the method is to be invoked
	 * @param method Parameter methods obtained by reflection
	 * @param argType Parameter type in which it will be converted if needed
	 * @param parameterMap The request with parameters
	 * @param param Parameter name which is going to convert and set to java object param
	 */
	private void invokeMethod(Object obj, Method method, Class argType, Map<String, Object> parameterMap, String param) {
		try {
			// When the key is absent, the setter is not called and the field keeps its current
			// value.
			if (parameterMap.containsKey(param)) {
				Object objParams = parameterMap.get(param);
				// For array values, the setter's argument is chosen by argType's component type.
				// Only String, Integer, Boolean, Long, Float and Double are handled, and other
				// component types cause no call at all.
				if (objParams.getClass().isArray()) {
					if (String.class.equals(argType.getComponentType())) {
						method.invoke(obj, new Object[]{objParams});
					} else if (Integer.class.equals(argType.getComponentType())) {
						method.invoke(obj, new Object[] {getIntegerValueArray((String[])objParams)});
					} else if (Boolean.class.equals(argType.getComponentType())) {
						method.invoke(obj, new Object[] {getBooleanValueArray((String[])objParams)});
					} else if (Long.class.equals(argType.getComponentType())) {
						method.invoke(obj, new Object[] {getLongValueArray((String[])objParams)});
					} else if (Float.class.equals(argType.getComponentType())) {
						method.invoke(obj, new Object[] {getFloatValueArray((String[])objParams)});
					} else if (Double.class.equals(argType.getComponentType())) {
						method.invoke(obj, new Object[] {getDoubleValueArray((String[])objParams)});
					}
				} else {
					// Non-array values are always stored as String in the map, so the cast holds
					// for maps built by getParameterMap.
					method.invoke(obj, new Object[] {getObjectValue((String)objParams, argType)});
				}
			}
		} catch (RequestParamConversionException rpce) {
			log.error("Exception during converting request parameter '"+ param + "' to '" + argType + "'.", rpce);
		} catch (IllegalArgumentException e) {
			log.error("InvocationTargetException during invoke setter method for request parameter '" + param + "' " + 
					"on '" + obj.getClass().getName() + "': " + e.getMessage());
		} catch (IllegalAccessException e) {
			log.error("IllegalAccessException during invoke setter method for request parameter '" + param + "' " + 
					"on '" + obj.getClass().getName() + "': " + e.getMessage());
		} catch (InvocationTargetException e) {
			log.error("InvocationTargetException during invoke setter method for request parameter '" + param + "' " + 
					"on '" + obj.getClass().getName() + "': " + e.getMessage());
		}
	}
	
	/**
	 * Check whether type <b>inType</b> is primitive.
	 * @param inType
	 * @return
	 */
	private boolean isPrimitiveType(Class inType) {
		// Arrays are judged by their component type, so String[] and int[] count as simple types
		// here.
		Class compType = null;
		if(inType.isArray()) {
			compType = inType.getComponentType();
		} else {
			compType = inType;
		}
		
		return String.class.equals(compType) 	||
			   boolean.class.equals(compType)	||
			   int.class.equals(compType)		||
			   long.class.equals(compType)		||
			   double.class.equals(compType)	||
			   float.class.equals(compType)		||
			   Integer.class.equals(compType) 	||
			   Float.class.equals(compType)		||
			   Boolean.class.equals(compType) 	||
			   Long.class.equals(compType) 		||
			   Double.class.equals(compType);
	}
	
	/**
	 * Retrieve parameter value and try to convert it to class type <b>fType</b>.
	 * @param paramMap - Map with request parameters.
	 * @param fName - parameter name to get value of.
	 * @param fType - return object type.
	 * @return - parameter <b>fName</b> value converted to type <b>fType</b>.
	 * @throws RequestParamConversionException
	 */
	private Object getParamValue(Map<String, Object> paramMap, String fName, Class fType) 
			throws RequestParamConversionException {
		Object result = null;
		if (paramMap.containsKey(fName)) {
			try {
				result = paramMap.get(fName);
				// A value that already has the target type, such as a String field, is returned
				// unchanged.
				if(fType.equals(result.getClass())) {
					return result;
				} else {
					if(result.getClass().isArray()) {
						// This produces an Object[], not an array typed as fType.
						result = getObjectValueArray((String[]) result, fType);
					} else {
						result = getObjectValue((String) paramMap.get(fName), fType);
					}
				}
			} catch (RequestParamConversionException rpce) {
				throw new RequestParamConversionException("Exception during converting request parameter '"+ 
						fName + "' to '" + fType + "'.", rpce);
			}
		}
		
		return result;
	}
	
	/**
	 * Convert string to <b>type</b>.
	 * @param inValue - incoming string to convert to <b>type</b>.
	 * @param type - the conversion type.
	 * @return - the converted value.
	 * @throws RequestParamConversionException 
	 */
	private Object getObjectValue(String inValue, Class type) 
			throws RequestParamConversionException {
		Object value = null;
		
		try {
			if (String.class.equals(type)) {
				value = inValue;
			} else if (Integer.class.equals(type) || int.class.equals(type)) {
				// parseInt throws NumberFormatException on null, blanks or out-of-range text such
				// as "2147483648". That exception is wrapped below.
				value = Integer.parseInt(inValue);
			} else if (Boolean.class.equals(type) || boolean.class.equals(type)) {
				// parseBoolean never fails. Anything other than "true" in any letter case gives
				// false.
				value = Boolean.parseBoolean(inValue);
			} else if (Long.class.equals(type) || long.class.equals(type)) {
				value = Long.parseLong(inValue);
			} else if (Float.class.equals(type) || float.class.equals(type)) {
				value = Float.parseFloat(inValue);
			} else if (Double.class.equals(type) || double.class.equals(type)) {
				value = Double.parseDouble(inValue);
			} 
			
			// A type outside the listed ones leaves value as null.
			return value;
		} catch (NumberFormatException nfe) {
			throw new RequestParamConversionException(nfe);
		} catch (Exception e) {
			throw new RequestParamConversionException(e);
		}
		
	}
	
	/**
	 * Convert array of string to <b>type</b>.
	 * @param inValues - incoming strings to convert to array of <b>type</b>.
	 * @param type - the conversion type.
	 * @return - the converted values.
	 * @throws RequestParamConversionException 
	 */
	private Object[] getObjectValueArray(String[] inValues, Class type) 
			throws RequestParamConversionException {
		
		// Any element that fails stops the conversion of the whole array.
		Object[] values = new Object[inValues.length];
		for (int i = 0; i < inValues.length; i++) {
			try {
				values[i] = getObjectValue(inValues[i], type);
			} catch (RequestParamConversionException rpce) {
				throw new RequestParamConversionException(rpce);
			}
		}
		
		return values;
	}
	
	private Integer[] getIntegerValueArray(String[] values) throws RequestParamConversionException {
		
		Integer[] objValues = new Integer[values.length];
		try {
			for(int i = 0; i < values.length; i++) {
				// Empty strings are skipped and leave null at that index. Example: {"1", "", "3"}
				// becomes {1, null, 3}.
				if (!"".equals(values[i])){
					objValues[i] = Integer.parseInt(values[i]);
				}
			}
		} catch (NumberFormatException nfe) {
			throw new RequestParamConversionException(nfe);
		}
		
		return objValues;
	}
	
	private Boolean[] getBooleanValueArray(String[] values) throws RequestParamConversionException {
		
		Boolean[] objValues = new Boolean[values.length];
		try {
			for(int i = 0; i < values.length; i++) {
				// Non-empty entries other than "true" in any letter case become false rather than
				// raising an error.
				if (!"".equals(values[i])){
					objValues[i] = Boolean.parseBoolean(values[i]);
				}
			}
		} catch (NumberFormatException nfe) {
			throw new RequestParamConversionException(nfe);
		} catch (Exception e) {
			throw new RequestParamConversionException(e);
		}
		
		return objValues;
	}
	
	private Long[] getLongValueArray(String[] values) throws RequestParamConversionException {
		
		Long[] objValues = new Long[values.length];
		try {
			for (int i = 0; i < values.length; i++) {
				// Empty strings stay null. A value outside the long range throws
				// NumberFormatException, which is wrapped.
				if (!"".equals(values[i])) {
					objValues[i] = Long.parseLong(values[i]);
				}
			}
		} catch (NumberFormatException nfe) {
			throw new RequestParamConversionException(nfe);
		}
		
		return objValues;
	}
	
	private Float[] getFloatValueArray(String[] values) throws RequestParamConversionException {
		
		Float[] objValues = new Float[values.length];
		try {
			for (int i = 0; i < values.length; i++) {
				// Empty strings stay null. Text such as "1e3" parses to 1000.0.
				if (!"".equals(values[i])) {
					objValues[i] = Float.parseFloat(values[i]);
				}
			}
		} catch (NumberFormatException nfe) {
			throw new RequestParamConversionException(nfe);
		}
		
		return objValues;
	}
	
	private Double[] getDoubleValueArray(String[] values) throws RequestParamConversionException {
		
		Double[] objValues = new Double[values.length];
		try {
			for (int i = 0; i < values.length; i++) {
				// Empty strings stay null, and the same parsing rules as for Float apply.
				if (!"".equals(values[i])) {
					objValues[i] = Double.parseDouble(values[i]);
				}
			}
		} catch (NumberFormatException nfe) {
			throw new RequestParamConversionException(nfe);
		}
		
		return objValues;
	}
	
}
