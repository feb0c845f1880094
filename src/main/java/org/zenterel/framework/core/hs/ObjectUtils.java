/*
 * Builds instances of a bean class from key/value records (DData rows, DList lists of rows,
 * RequestObject parameters) by calling the bean's public one-argument setters through reflection.
 * ObjectClassScan fills a cache shared by every class, mapping each normalized property name to
 * its setter name and parameter type, and marks the class so later calls skip the scan.
 * DDataToObject and RequestToObject create the instance, scan its class, then normalize each input
 * key the same way and invoke the matching setter with the value converted to its parameter type.
 * DListToObject applies DDataToObject to every row and copies paging figures onto the current
 * request object.
 */
package org.zenterel.framework.core.hs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zenterel.framework.core.CoreUtils;
import org.zenterel.framework.core.DData;
import org.zenterel.framework.core.DList;
import org.zenterel.framework.core.RequestObject;

public class ObjectUtils {

    /**
     * Per-class scan marker: a class name maps to "X" once ObjectClassScan has recorded its
     * setters, and an absent entry means the class has not been scanned.
     */
    public static ConcurrentHashMap objectcheck = new ConcurrentHashMap();
    public static ConcurrentHashMap objectdata = new ConcurrentHashMap();

    /**
     * Records each public set* method with exactly one parameter, including inherited ones since
     * getMethods returns them, into objectdata. If two scans of a class overlap, they write the
     * same entries again.
     */
    public static void ObjectClassScan(Object instance) throws Exception {

        String classname = instance.getClass().getName();
        String paramname = "";

        if (!"X".equals(objectcheck.get(classname))) {
            synchronized (new Object())
    		{
                if (!"X".equals(objectcheck.get(classname))) {
                    Method[] method = instance.getClass().getMethods();
                    String methodname = "";
                    for (int i = 0; i < method.length; i++) {
                        methodname = method[i].getName();
                        if (methodname.startsWith("set")) {
                            Class[] paramtypes = method[i].getParameterTypes();
                            if (paramtypes.length == 1) {
                                paramname = paramtypes[0].getName();
                                // Class.getName reports arrays as "[Ljava.lang.String;" or "[I",
                                // so the name is rebuilt from the component type: "class
                                // java.lang.String" loses its "class " prefix to give
                                // "java.lang.String[]", and int gives "int[]", the forms
                                // RequestToObject compares against.
                                if (paramtypes[0].isArray()) {
                                    paramname = paramtypes[0].getComponentType().toString().replace("class ", "") + "[]";
                                }
                                // Overloaded setters, or setter names that differ only in case or
                                // underscores, share one key, so the one met last in getMethods
                                // order, which is unspecified, is kept.
                                objectdata.put(instance.getClass().getName() + "@" + methodname.substring(3).toLowerCase().replace("_", "")
                                        , methodname + "@" + paramname);
                            }
                        }
                    }
                    // The marker is written only after every setter is stored, so a class marked
                    // "X" already has its full mapping in objectdata.
                    objectcheck.put(classname, "X");
                }
    		}
        }
    }

    /**
     * Converts each row of list into a new instance of the class passed as bean and returns them
     * in row order; the cursor is reset before and after the loop so the caller can iterate the
     * list again.
     */
    public static ArrayList DListToObject(DList list, Object bean) throws Exception {
        ArrayList arraylist = new ArrayList();
        list.init();
        while (list.next()) {
            arraylist.add(DDataToObject(list.getDData(), bean));
        }
        list.init();
        // expose paging info on the current request
        if (list.getPageRow() > 0) {
            // Any failure while publishing is ignored so the converted rows are still returned.
            try {
                RequestObject ro = RequestThread.getRequestObject();
                if (ro != null) {
                    ro.set("jskroot_list_count", list.getTotalCount());
                    ro.set("jskroot_list_page", list.getPage());
                    ro.set("jskroot_list_page_row", list.getPageRow());
                }
            } catch (Exception e) {
            }
        }
        return arraylist;
    }

    /**
     * bean must be a Class with a public no-argument constructor. The new instance gets one setter
     * call for each key of data whose normalized name matches a cached property; keys with no
     * match are ignored.
     */
    public static Object DDataToObject(DData data, Object bean) throws Exception {

        Object instance = ((Class) bean).newInstance();
        ObjectClassScan(instance);

        Set set = data.keySet();
        Iterator keys = set.iterator();

        String key = "";
        String value = "";

        if (keys != null) {

            while (keys.hasNext()) {

                key = (String) keys.next();
                // !!! column or parameter to method !!
                value = (String) objectdata.get(instance.getClass().getName() + "@" + key.toLowerCase().replace("_", ""));
                if (value != null && !"".equals(value)) {

                    String[] values = value.split("@");

                    // A setter name cannot contain "@", so an entry written by the scan splits
                    // into exactly a name and a type.
                    if (values.length == 2) {

                        // A missing setter or a failed conversion or invocation skips only this
                        // key; the property keeps its default and the loop goes on.
                        try {

                            // Only String, int, boolean, float and double parameters are bound
                            // here; setters taking boxed types, lists or arrays stay unset.
                            if ("java.lang.String".equals(values[1])) {

                                Class paramTypes[] = {String.class};
                                // getMethod with the exact parameter type picks the setter named
                                // by the cached type even when overloads exist.
                                Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                mm.invoke(instance, data.getString(key));

                            } else if ("int".equals(values[1])) {

                                Class paramTypes[] = {int.class};
                                Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                mm.invoke(instance, data.getInt(key));

                            } else if ("boolean".equals(values[1])) {

                                Class paramTypes[] = {boolean.class};
                                Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                mm.invoke(instance, data.getBoolean(key));

                            } else if ("float".equals(values[1])) {

                                Class paramTypes[] = {float.class};
                                Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                mm.invoke(instance, data.getFloat(key));

                            } else if ("double".equals(values[1])) {

                                Class paramTypes[] = {double.class};
                                Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                mm.invoke(instance, data.getDouble(key));

                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Works like DDataToObject on request parameters, and also binds ArrayList and arrays of
     * String, int, boolean, float and double, converting each element.
     */
    public static Object RequestToObject(RequestObject obj, Object bean) throws Exception {

        Object instance = ((Class) bean).newInstance();
        ObjectClassScan(instance);

        Set set = obj.keySet();
        Iterator keys = set.iterator();

        String key = "";
        String value = "";

        if (keys != null) {

            while (keys.hasNext()) {

                key = (String) keys.next();
                // !!! column or parameter to method !!
                if (!key.startsWith("jskroot_")) {
                    value = (String) objectdata.get(instance.getClass().getName() + "@" + key.toLowerCase().replace("_", ""));

                    if (value != null && !"".equals(value)) {

                        String[] values = value.split("@");

                        if (values.length == 2) {

                            try {

                                if ("java.lang.String".equals(values[1])) {

                                    Class paramTypes[] = {String.class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                    mm.invoke(instance, obj.getString(key));

                                } else if ("int".equals(values[1])) {

                                    Class paramTypes[] = {int.class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                    mm.invoke(instance, obj.getInt(key));

                                } else if ("boolean".equals(values[1])) {

                                    Class paramTypes[] = {boolean.class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                    mm.invoke(instance, obj.getBoolean(key));

                                } else if ("float".equals(values[1])) {

                                    Class paramTypes[] = {float.class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                    mm.invoke(instance, obj.getFloat(key));

                                } else if ("double".equals(values[1])) {

                                    Class paramTypes[] = {double.class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                    mm.invoke(instance, obj.getDouble(key));

                                } else if ("java.util.ArrayList".equals(values[1])) {

                                    Class paramTypes[] = {ArrayList.class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);
                                    mm.invoke(instance, obj.getArrayList(key));

                                } else if ("java.lang.String[]".equals(values[1])) {

                                    Class paramTypes[] = {String[].class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);

                                    // The array takes the list's length, so an empty list yields
                                    // an empty array, and each element is converted by
                                    // CoreUtils.toString.
                                    ArrayList arrParam = obj.getArrayList(key);
                                    int arrLength = arrParam.size();

                                    String[] arrString = new String[arrLength];

                                    for (int arrI = 0; arrI < arrLength; arrI++) {
                                        arrString[arrI] = CoreUtils.toString(arrParam.get(arrI));;
                                    }

                                    // Passed as a single Object because a String[] handed directly
                                    // to invoke would be taken as the argument array itself,
                                    // spreading its elements as separate arguments; the primitive
                                    // array branches pass their arrays the same way.
                                    Object arrObj = arrString;
                                    mm.invoke(instance, arrObj);

                                } else if ("int[]".equals(values[1])) {

                                    Class paramTypes[] = {int[].class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);

                                    ArrayList arrParam = obj.getArrayList(key);
                                    int arrLength = arrParam.size();

                                    int[] arrInt = new int[arrLength];

                                    for (int arrI = 0; arrI < arrLength; arrI++) {
                                        arrInt[arrI] = CoreUtils.toInt(arrParam.get(arrI));
                                    }

                                    Object arrObj = arrInt;
                                    mm.invoke(instance, arrObj);

                                } else if ("boolean[]".equals(values[1])) {

                                    Class paramTypes[] = {boolean[].class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);

                                    ArrayList arrParam = obj.getArrayList(key);
                                    int arrLength = arrParam.size();

                                    boolean[] arrBooelan = new boolean[arrLength];

                                    for (int arrI = 0; arrI < arrLength; arrI++) {
                                        arrBooelan[arrI] = CoreUtils.toBoolean(arrParam.get(arrI));
                                    }

                                    Object arrObj = arrBooelan;
                                    mm.invoke(instance, arrObj);

                                } else if ("float[]".equals(values[1])) {

                                    Class paramTypes[] = {float[].class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);

                                    ArrayList arrParam = obj.getArrayList(key);
                                    int arrLength = arrParam.size();

                                    float[] arrFloat = new float[arrLength];

                                    for (int arrI = 0; arrI < arrLength; arrI++) {
                                        arrFloat[arrI] = CoreUtils.toFloat(arrParam.get(arrI));
                                    }

                                    Object arrObj = arrFloat;
                                    mm.invoke(instance, arrObj);

                                } else if ("double[]".equals(values[1])) {

                                    Class paramTypes[] = {double[].class};
                                    Method mm = instance.getClass().getMethod(values[0], paramTypes);

                                    ArrayList arrParam = obj.getArrayList(key);
                                    int arrLength = arrParam.size();

                                    double[] arrDouble = new double[arrLength];

                                    for (int arrI = 0; arrI < arrLength; arrI++) {
                                        arrDouble[arrI] = CoreUtils.toDouble(arrParam.get(arrI));
                                    }

                                    Object arrObj = arrDouble;
                                    mm.invoke(instance, arrObj);

                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        return instance;
    }
}
