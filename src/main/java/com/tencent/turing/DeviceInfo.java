/*
 * Gathers device facts: the output of a spawned command, combined root and data partition sizes, a
 * CPU core count from a directory listing, system properties read by reflection, the manufacturer,
 * a radio version string and the text of a proc-style file. The paths, class names, method names
 * and property names come from Strings.decode. Failures are mostly caught and mapped to fallbacks
 * such as "N/A", 0, 1, "" or null rather than thrown; getSystemProperty is the exception and
 * rethrows IllegalArgumentException. getDeviceSerial chooses which properties to read from the
 * lower-cased manufacturer and reads each through getSystemProperty.
 */
package com.tencent.turing;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 设备相关信息
 * 
 */
public final class DeviceInfo
{

    /**
     * 执行命令并返回其输出
     */
    public static String runShellCommand()
    {
        // Collects the child's stdout in 24-byte chunks. On an IOException the collected text is
        // replaced with "N/A", so callers get that marker instead of partial output.
        StringBuilder sb = new StringBuilder();
        Process exec = null;
        try
        {
            exec = new ProcessBuilder(Strings.decode(Strings.COMMAND_SHELL), Strings.decode(Strings.COMMAND_ARG)).start();
            byte[] bytArr = new byte[24];
            InputStream inputStream = exec.getInputStream();
            int len;
            while ((len = inputStream.read(bytArr)) != -1)
            {
                sb.append(new String(bytArr, 0, len));
            }
            inputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            sb = new StringBuilder("N/A");
        }
        finally
        {
            // destroy also closes the child's streams
            if (exec != null)
            {
                exec.destroy();
            }
        }
        // Trimming strips leading and trailing whitespace, such as a final newline; "N/A" passes
        // through unchanged.
        return sb.toString().trim();
    }

    /**
     * 获取系统存储空间
     */
    public static long getSystemStorageSize()
    {
        // The result is root partition bytes plus data partition bytes. For example, 2,048 blocks
        // of 4,096 bytes on root (8,388,608) plus 16,777,216 from getDataStorageSize gives
        // 25,165,824. A failure while reading root returns 0 without the data part, because the
        // addition sits inside the same try.
        long ret = 0;
        try
        {
            File path = Environment.getRootDirectory();
            // When the platform's root directory is missing, a decoded fallback path is measured
            // instead.
            if (!path.exists())
            {
                path = new File(Strings.decode(Strings.ROOT_DIR_FALLBACK));
            }
            StatFs stat = new StatFs(path.getPath());
            // The cast to long comes before the multiplication, so block size times block count
            // cannot overflow int on large partitions.
            ret = (long) stat.getBlockSize() * stat.getBlockCount();
            ret += getDataStorageSize();
        }
        catch (Throwable th)
        {
        }
        return ret;
    }

    /**
     * 获取数据空间大小
     */
    private static long getDataStorageSize()
    {
        // Returns 0 when StatFs or the fallback path fails, and the caller adds that straight into
        // its sum.
        long ret = 0;
        try
        {
            File path = Environment.getDataDirectory();
            if (!path.exists())
            {
                path = new File(Strings.decode(Strings.DATA_DIR_FALLBACK));
            }
            StatFs stat = new StatFs(path.getPath());
            ret = (long) stat.getBlockSize() * stat.getBlockCount();
        }
        catch (Throwable th)
        {
        }
        return ret;
    }

    /**
     * 获取cpu核心数，没获取到，就返回 1
     */
    public static int getCpuCoreCount()
    {
        // The count is computed once and kept in cachedCpuCount. The fallback of 1, returned on a
        // null listing or an exception, is not cached, so a later call tries again.
        if (cachedCpuCount == null)
        {
            try
            {
                FileFilter cpuFilter = new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        // Pattern.matches requires the whole entry name to match the decoded
                        // pattern, so partial matches are not counted.
                        if (Pattern.matches(Strings.decode(Strings.CPU_DIR_PATTERN), pathname.getName()))
                        {
                            return true;
                        }
                        return false;
                    }
                };
                File dir = new File(Strings.decode(Strings.CPU_DIR_PATH));
                // listFiles returns null when the directory cannot be listed, which is handled as
                // one core; an empty array instead caches 0.
                File[] cpuFiles = dir.listFiles(cpuFilter);
                if (cpuFiles == null)
                {
                    return 1;
                }
                cachedCpuCount = cpuFiles.length;
            }
            catch (Throwable e)
            {
                return 1;
            }
        }
        return cachedCpuCount;
    }
    
    /**
     * Null means not computed yet. The field is read and written without synchronization.
     */
    private static Integer cachedCpuCount = null;

    /**
     * 获取系统属性，失败时返回空串
     * @param property
     */
    public static String getSystemProperty(String property)
    {
        // Loads a class through the app context's class loader and calls its static get(String,
        // String) with "" as the default. TuringUtil.init must have run so that getAppContext
        // returns a context.
        String result = "";
        try
        {
            ClassLoader classLoader = TuringUtil.getAppContext()
                    .getClassLoader();
            Class<?> systemProperty = classLoader.loadClass(Strings.decode(Strings.SYSTEM_PROPERTY_CLASS));
            Method get = systemProperty.getMethod("get", new Class<?>[] { String.class, String.class });
            // The Class object is passed as the receiver; for a static method, Method.invoke
            // ignores the receiver.
            result = (String) get.invoke(systemProperty, new Object[] {
                    new String(property), new String("") });
        }
        catch (IllegalArgumentException iaE)
        {
            // IllegalArgumentException is rethrown to the caller. Any other Exception (class not
            // found, no such method, invocation failure, null context) leaves result as "".
            throw iaE;
        }
        catch (Exception e)
        {
            result = "";
        }
        // A null from the reflected call is turned into "", so callers always get a non-null
        // string.
        if (result == null)
        {
            result = "";
        }

        return result;
    }

    /**
     * 设备制造商，为null时返回UNKNOWN
     */
    public static String getManufacturer()
    {
        // Only null becomes "UNKNOWN"; an empty string is returned as it is.
        String mf = Build.MANUFACTURER;
        if (mf == null)
        {
            mf = "UNKNOWN"; // 底层为null时返回UNKNOWN
        }
        return mf;
    }

    /**
     * 读取基带版本
     */
    public static String getRadioVersion()
    {
        // Calls a no-argument static method on a decoded class name and casts the result to
        // String. Any Throwable is logged and "" is returned; a null returned by the method comes
        // back as null.
        String result = "";
        try
        {
            Class<?> cl;
            cl = Class.forName(Strings.decode(Strings.RADIO_CLASS));
            Object obj = cl.getMethod(Strings.decode(Strings.RADIO_METHOD)).invoke(null);
            result = (String) obj;
        }
        catch (Throwable th)
        {
            ErrorLogger.logError(th);
        }
        return result;
    }

    /**
     * 读取文件全部内容，各行拼接后返回；读取出错时返回已读到的内容
     */
    public static String readProcFile()
    {
        // Returns "" if the decoded path cannot be opened. Lines are appended without separators,
        // so the lines "a" and "b" come back as "ab".
        String re = "";
        InputStream input;
        try
        {
            input = new FileInputStream(Strings.decode(Strings.CPUINFO_PATH));
        }
        catch (Throwable e)
        {
            ErrorLogger.log(e);
            return re;
        }
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(input), 8192);
        StringBuilder content = new StringBuilder("");
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                content.append(line);
            }
        }
        catch (Throwable e)
        {
            ErrorLogger.log(e);
        }
        finally
        {
            // BufferedReader.close also closes the stream it wraps. The second close of input is
            // wrapped separately, so a failure there is only logged.
            try
            {
                reader.close();
            }
            catch (Throwable e)
            {
                ErrorLogger.log(e);
            }
            try
            {
                input.close();
            }
            catch (Throwable e)
            {
                ErrorLogger.log(e);
            }
        }
        return content.toString();
    }

    /**
     * 获取设备Serial
     * 
     * @return Serial
     */
    public static String getDeviceSerial()
    {
        // Returns null when the manufacturer is empty, matches none of the seven decoded markers,
        // or an exception escapes. A matched branch returns whatever getSystemProperty gives,
        // which may be "".
        try
        {
            String manufacturer = Build.MANUFACTURER;
            if (TextUtils.isEmpty(manufacturer))
            {
                return null;
            }
            manufacturer = manufacturer.toLowerCase(Locale.ENGLISH);
            // Branches are tested in order and the first contains() match wins, so a manufacturer
            // string that holds two markers takes the earlier branch.
            if (manufacturer.contains(Strings.decode(Strings.MATCH_A)))
            {
                return getSystemProperty(Strings.decode(Strings.PROP_A));
            }
            else if (manufacturer.contains(Strings.decode(Strings.MATCH_B)))
            {
                return getSystemProperty(Strings.decode(Strings.PROP_B));
            }
            else if (manufacturer.contains(Strings.decode(Strings.MATCH_C)))
            {
                // The second property is read only when the first is empty.
                String result = getSystemProperty(Strings.decode(Strings.PROP_C1));
                if (!TextUtils.isEmpty(result))
                {
                    return result;
                }
                result = getSystemProperty(Strings.decode(Strings.PROP_C2));
                return result;
            }
            else if (manufacturer.contains(Strings.decode(Strings.MATCH_D)))
            {
                // Joins two properties as mid + "_" + subId, so "12" and "ab" give "12_ab". If
                // either one is empty, a third property is used instead.
                String mid = getSystemProperty(Strings.decode(Strings.PROP_D1));
                String subId = getSystemProperty(Strings.decode(Strings.PROP_D2));
                if (!TextUtils.isEmpty(mid) && !TextUtils.isEmpty(subId))
                {
                    return mid + "_" + subId;
                }
                else
                {
                    return getSystemProperty(Strings.decode(Strings.PROP_D3));
                }
            }
            else if (manufacturer.contains(Strings.decode(Strings.MATCH_E)))
            {
                // Reads the same property as the second read in the third branch.
                return getSystemProperty(Strings.decode(Strings.PROP_C2));
            }
            else if (manufacturer.contains(Strings.decode(Strings.MATCH_F)))
            {
                String value = null;
                String guid = getSystemProperty(Strings.decode(Strings.PROP_F1));
                if (!TextUtils.isEmpty(guid))
                {
                    // Keeps the part before the first underscore, so "abc_def" gives "abc". A
                    // value starting with "_" yields an empty first part and falls back to the
                    // second property.
                    String[] guidArray = guid.split("_");
                    if (guidArray != null && guidArray.length > 0)
                    {
                        value = guidArray[0];
                    }
                }
                if (TextUtils.isEmpty(value))
                {
                    value = getSystemProperty(Strings.decode(Strings.PROP_F2));
                }
                return value;
            }
            else if (manufacturer.contains(Strings.decode(Strings.MATCH_G)))
            {
                return getSystemProperty(Strings.decode(Strings.PROP_G));
            }

        }
        catch (Exception e)
        {
            ErrorLogger.logError(e);
        }
        return null;
    }
}
