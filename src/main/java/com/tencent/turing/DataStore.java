/*
 * Persists encoded records in three subfolders of FileUtils' cache directory and reads them back.
 * Each save serializes its input, passes it through FileUtils.encode and writes it with
 * FileUtils.writeBytes. It then calls deleteOldest, which removes at most one file, the one
 * FileTimeComparator ranks earliest, once the folder's count passes its cap. Loads list a folder
 * and run FileUtils.decode on each file, skipping files that decode to null; loadScene also parses
 * each result into a TrackReport. Scene files are named "<scene>_<millis>" by buildFileName, the
 * form the comparator parses.
 */
package com.tencent.turing;

import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 存储封装类
 */
public final class DataStore
{
    /**
     * Writes encoded files into subfolders of the cache directory. "1" holds per-scene folders
     * capped by config, "2" holds one file per scene capped at 20, and "3" holds
     * tagged blobs capped at 30.
     */
    private ModuleContext mModuleContext;
    /**
     * Built from the module context at construction and handed out by getPrefsStore.
     */
    private PrefsStore prefsStore;
    private FileUtils fileUtils;

    public DataStore(ModuleContext moduleContext)
    {
        mModuleContext = moduleContext;
        fileUtils = new FileUtils();
        prefsStore = new PrefsStore(moduleContext.getContext());
    }

    public final PrefsStore getPrefsStore()
    {
        return prefsStore;
    }

    /**
     * Writes to "1/<scene>/<scene>_<millis>". After a successful write, the oldest file of that
     * scene goes once the count exceeds the configured maximum.
     */
    public final boolean saveScene(int scene, JceStruct data)
    {
        if (data == null)
        {
            return false;
        }
        // encode returns null for an empty array, which ends the save with false.
        byte[] packed = data.toByteArray();
        byte[] encoded = FileUtils.encode(packed);
        if (encoded == null || encoded.length <= 0)
        {
            return false;
        }

        File cacheRoot = FileUtils.ensureSubDir(fileUtils.getCacheDir
                (mModuleContext.getContext()), "1");
        // Each scene has its own folder, so the deleteOldest cap applies per scene.
        File sceneDir = FileUtils.ensureSubDir(cacheRoot, String.valueOf(scene));
        String target = FileUtils.joinPath(sceneDir.getAbsolutePath(), buildFileName(
                String.valueOf(scene)));
        if (TextUtils.isEmpty(target))
        {
            return false;
        }

        boolean ok = FileUtils.writeBytes(target, encoded);
        if (ok)
        {
            // Runs only after a successful write and deletes at most one file, so a folder already
            // several files over the cap shrinks by one per save.
            deleteOldest(sceneDir, String.valueOf(scene), mModuleContext.getConfigHolder().
                    getTSConfig().getMaxScenesFiles());
        }
        return ok;
    }

    /**
     * Maps each parsed TrackReport to the path it came from, so a caller can remove the file after
     * use. Files that decode to nothing are skipped; a missing context or a failed listing gives
     * an empty map.
     */
    public final Map<TrackReport, String> loadScene(int scene)
    {
        Map<TrackReport, String> result = new HashMap<>();
        if (mModuleContext == null)
        {
            return result;
        }

        File cacheRoot = FileUtils.ensureSubDir(fileUtils.getCacheDir
                (mModuleContext.getContext()), "1");
        File sceneDir = FileUtils.ensureSubDir(cacheRoot, String.valueOf
                (scene));
        File[] files = FileUtils.listFiles(sceneDir.getAbsolutePath());
        if (files == null)
        {
            return result;
        }

        for (File file : files)
        {
            String filePath = file.getAbsolutePath();
            byte[] raw = FileUtils.decode(filePath);
            if (raw == null || raw.length <= 0)
            {
                continue;
            }
            TrackReport track = new TrackReport();
            // readFrom fills the fresh struct from the decoded bytes.
            track.readFrom(new JceInputStream(raw));
            result.put(track, file.getAbsolutePath());
        }
        return result;
    }

    /**
     * Writes nothing and reports success when any file in "2" already starts with the scene, so
     * each scene is stored once.
     */
    public final boolean saveSceneOnce(int scene, JceStruct data)
    {
        if (data == null)
        {
            return false;
        }
        File cacheRoot = FileUtils.ensureSubDir(fileUtils.getCacheDir
                (mModuleContext.getContext()), "2");
        String prefix = String.valueOf(scene);

        boolean exists = false;
        if (!TextUtils.isEmpty(cacheRoot.getAbsolutePath())
                && !TextUtils.isEmpty(prefix))
        {
            File[] candidates = FileUtils.listFiles(cacheRoot.getAbsolutePath());
            if (candidates != null && candidates.length > 0)
            {
                for (File candidate : candidates)
                {
                    // Matches "<scene>_", so scene 1 does not count a file written for scene 12.
                    if (candidate.getName().startsWith(prefix + "_"))
                    {
                        exists = true;
                        break;
                    }
                }
            }
        }
        if (exists)
        {
            return true;
        }
        byte[] packed = data.toByteArray();
        byte[] encoded = FileUtils.encode(packed);
        if (encoded == null || encoded.length <= 0)
        {
            return false;
        }

        String target = FileUtils.joinPath(cacheRoot.getAbsolutePath(), buildFileName(String.valueOf
                (scene)));
        if (TextUtils.isEmpty(target))
        {
            return false;
        }

        boolean ok = FileUtils.writeBytes(target, encoded);
        if (ok)
        {
            // No filter here: up to 20 files are kept across all scenes in the folder.
            deleteOldest(cacheRoot, null, 20);
        }
        return ok;
    }

    /**
     * Returns at most maxCount absolute paths, in whatever order File.listFiles gives. The result
     * is null when maxCount is zero or less, the context is missing or listing fails; otherwise it
     * is a list, possibly empty.
     */
    public final List<String> listSceneFiles(int maxCount)
    {
        int remaining = maxCount;
        if (mModuleContext != null && remaining > 0)
        {
            File cacheRoot = FileUtils.ensureSubDir(fileUtils.getCacheDir
                    (mModuleContext.getContext()), "2");
            File[] files = FileUtils.listFiles(cacheRoot.getAbsolutePath());
            if (files == null)
            {
                return null;
            }

            int collected = 0;
            List<String> result = new ArrayList<>();
            for (File entry : files)
            {
                if (collected >= remaining)
                {
                    break;
                }
                String abs = entry.getAbsolutePath();
                if (TextUtils.isEmpty(abs))
                {
                    continue;
                }
                collected++;
                result.add(abs);
            }
            return result;
        }
        return null;
    }

    /**
     * The tag is used as the file name as given, so saving the same tag again replaces that file;
     * the folder keeps up to 30 files.
     */
    public final boolean saveBytes(String tag, byte[] payload)
    {
        if (TextUtils.isEmpty(tag))
        {
            return false;
        }

        byte[] encoded = FileUtils.encode(payload);
        if (encoded == null || encoded.length <= 0)
        {
            return false;
        }

        File cacheRoot = FileUtils.ensureSubDir(fileUtils.getCacheDir(mModuleContext.
                getContext()), "3");
        String target = FileUtils.joinPath(cacheRoot.getAbsolutePath(), tag);
        if (TextUtils.isEmpty(target))
        {
            return false;
        }

        boolean ok = FileUtils.writeBytes(target, encoded);
        if (ok)
        {
            deleteOldest(cacheRoot, null, 30);
        }
        return ok;
    }

    /**
     * Maps each readable file to its decoded bytes as a String in the platform's default charset;
     * files that decode to null are skipped.
     */
    public final Map<File, String> loadAllBytes()
    {
        Map<File, String> result = new HashMap<>();
        if (mModuleContext == null)
        {
            return result;
        }

        File cacheRoot = FileUtils.ensureSubDir(fileUtils.getCacheDir(mModuleContext
                .getContext()), "3");
        File[] files = FileUtils.listFiles(cacheRoot.getAbsolutePath());
        if (files == null)
        {
            return result;
        }

        for (File file : files)
        {
            byte[] raw = FileUtils.decode(file.getAbsolutePath());
            if (raw == null)
            {
                continue;
            }
            result.put(file, new String(raw));
        }
        return result;
    }

    /**
     * ensureSubDir creates each folder if absent just before it is deleted; the result is true
     * whatever the deletes do.
     */
    public final boolean clearDirs()
    {
        File dir1 = FileUtils.ensureSubDir(fileUtils.getCacheDir(mModuleContext
                .getContext()), "1");
        TuringUtil.deleteRecursively(dir1);

        File dir2 = FileUtils.ensureSubDir(fileUtils.getCacheDir(mModuleContext
                .getContext()), "2");
        TuringUtil.deleteRecursively(dir2);

        File dir3 = FileUtils.ensureSubDir(fileUtils.getCacheDir(mModuleContext
                .getContext()), "3");
        TuringUtil.deleteRecursively(dir3);

        return true;
    }

    /**
     * E.g. prefix "7" gives "7_" followed by the current epoch millis, the two-part form
     * FileTimeComparator can read.
     */
    private static String buildFileName(String prefix)
    {
        return prefix + "_" + System.currentTimeMillis();
    }

    /**
     * The filter is a name prefix, and a null or empty filter counts every file. Nothing is
     * deleted unless more than maxCount files match, e.g. 21 files against a cap of 20.
     */
    private void deleteOldest(File rootDir, String filter, int maxCount)
    {
        String dirPath = rootDir.getAbsolutePath();
        List<File> candidates = null;
        if (!TextUtils.isEmpty(dirPath))
        {
            File[] files = FileUtils.listFiles(dirPath);
            if (files != null && files.length > 0)
            {
                candidates = new ArrayList<>();
                for (File entry : files)
                {
                    if (TextUtils.isEmpty(filter) || entry.getName().startsWith(filter))
                    {
                        candidates.add(entry);
                    }
                }
            }
        }

        File victim = null;
        if (candidates != null && !candidates.isEmpty() && candidates.size() > maxCount)
        {
            // Sorts ascending by the millis in the name, so index 0 is the oldest; names the
            // comparator cannot read sort last.
            Collections.sort(candidates, new FileTimeComparator(fileUtils));
            victim = candidates.get(0);
        }
        if (victim != null)
        {
            victim.delete();
        }
    }
}
