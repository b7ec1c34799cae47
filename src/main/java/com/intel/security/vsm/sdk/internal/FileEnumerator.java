/*
 * Walks one or more filesystem roots depth-first and yields a FileScanObject for each regular file
 * reached. open() seeds a PathStack with the canonical roots and a path cache; hasNext and next
 * both pull from scanNext, which pops entries and drops excluded, unreadable, unresolvable or
 * already-cached paths. It pushes a directory's children back onto the stack and stops at the
 * first regular file. Links and legacy storage paths are rewritten by resolveLinks, and paths
 * reached that way are cached so the same target is not walked again. Each entry carries a share
 * of a total weight of 1, and progress adds those shares as entries finish.
 */
package com.intel.security.vsm.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.zenrivio.utils.FileStat;
import com.zenrivio.utils.JniHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileEnumerator implements ContentEnumerator {
    /**
     * Created by initRoots and dropped by reset, so scanNext returns null until open() has run
     * with at least one root.
     */
    private PathCache fileCache = null;

    private PathStack pathStack = null;
    /**
     * Holds the object found by hasNext so the following next returns that same object instead of
     * scanning further.
     */
    private ScanObject pending  = null;
    /**
     * Set when a root is popped, so the next directory expanded (normally that root) is recorded
     * in the cache.
     */
    private boolean cacheNextPath = true;

    private List<String> roots = null;

    private Context context = null;
    private float weight = 1.0f;

    private int flags = 0;
    private boolean markScanned = false;

    /**
     * Running sum of the weights of finished entries; it reaches about 1 when every root has been
     * fully walked.
     */
    private float progress = 0;

    /**
     * Matched by isExcludedPath as whole path components, so "/sys" excludes "/sys/x" but not
     * "/system".
     */
    private ArrayList<String> excludedPrefixes = new ArrayList<String>() {{
        add("/sys");
        add("/proc");
        add("/dev");
        add("/data/app");
        add("/system/app");
        if (Build.VERSION.SDK_INT >= 19) {
            add("/system/priv-app");
        }
        add("/mnt/asec");
    }};

    /**
     * With a null or empty path, roots stay null and open() sets up nothing, so nothing is
     * enumerated.
     */
    public FileEnumerator(Context context, String path) {
        if (null != context) {
            this.context = context.getApplicationContext();
        }

        String canonical = null;
        if (!TextUtils.isEmpty(path)) {
            canonical = canonicalize(path);
        }

        if (null != canonical) {
            roots = new ArrayList<String>();
            roots.add(canonical);
        }
        LeakTracer.track(this, "FileEnumerator");
    }

    /**
     * The list is stored as given; its entries are canonicalized only when open() calls initRoots.
     */
    public FileEnumerator(Context context, List<String> roots) {
        if (null != context) {
            this.context = context.getApplicationContext();
        }
        this.roots = roots;

        LeakTracer.track(this, "FileEnumerator");
    }

    @Override
    public void open() {
        this.initRoots();
    }

    /**
     * Frees the stack and cache; a later open() rebuilds them from roots.
     */
    @Override
    public void reset(){
        if (null != pathStack) {
            pathStack.clear();
        }
        if (null != fileCache) {
            fileCache.clear();
            fileCache = null;
        }
        pending = null;
        progress = 0;
    }

    @Override
    public String getName(){
        return SourceType.FILE.getValue();
    }

    @Override
    public float getProgress(){
        return weight;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    @Override
    public boolean hasNext() {
        if (null == this.pending) {
            this.pending = scanNext();
        }
        return null != pending;
    }

    @Override
    public ScanObject next() {
        // Prefers the object cached by hasNext; without a prior hasNext it scans directly.
        ScanObject ret = this.pending;
        if (null == this.pending) {
            ret = scanNext();
        }

        if (null != ret){
            // The stamped progress already includes the returned file's own weight.
            ret.putIfAbsent("DeviceContentEnumerator.Progress", progress);
            ret.setPriority(this.flags);

            if (this.markScanned){
                ret.markChecked();
            }
        }
        this.pending = null;
        return ret;
    }

    @Override
    public void rewind() {
        // Order matters: open() must run after reset() to seed a fresh stack.
        this.reset();
        this.open();
    }

    private void initRoots() {
        // With no roots, the cache and stack stay null and scanNext returns null at once.
        if (null == roots || 0 == roots.size()) {
            return;
        }

        fileCache = new FileNameHashCache(context);
        pathStack = new PathStack();
        progress = 0;

        for (int i=0; i<roots.size(); i++) {
            String canonical = this.canonicalize(roots.get(i));
            if (null != canonical) {
                // Each root receives an equal share. For example, with two roots each starts with
                // weight 0.5.
                pathStack.push(canonical, 1.0f/roots.size());
            }
        }
    }

    /*
     * Returns true if path equals an entry of excludedPrefixes or lies under one
     */
    protected boolean isExcludedPath (String path) {

        // Examples: "/proc" and "/system/app/x.apk" are excluded, while "/system/apps" is not,
        // because the character after the 11-character prefix is 's', not '/'. An empty prefix
        // stops the scan of the list.
        if (excludedPrefixes == null || path == null)
            return false;

        boolean ret = false;

        for (int i = 0; i < excludedPrefixes.size(); i++) {
            if (TextUtils.isEmpty(excludedPrefixes.get(i)))
                break;

            if (path.length() < excludedPrefixes.get(i).length())
                continue;

            if (path.length() == excludedPrefixes.get(i).length()) {
                if (path.equals(excludedPrefixes.get(i))) {
                    ret = true;
                    break;
                }
            } else if (path.length() > excludedPrefixes.get(i).length()) {
                if (path.charAt(excludedPrefixes.get(i).length()) == '/') {
                    if (path.startsWith(excludedPrefixes.get(i))) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    private ScanObject scanNext() {
        // Covers both an unopened enumerator and a finished walk.
        if (null == fileCache || null == pathStack || pathStack.isEmpty()) {
            Logger2.debug("FileEnumerator", "PathStack is empty.");
            return null;
        }

        boolean done = false;
        PathEntry entry = null;

        do {
            // The isEmpty checks before the loop and in its condition keep pop from being called
            // on an empty stack.
            entry = pathStack.pop();
            if (entry == null || entry.path == null) {
                return null;
            }

            // The comparison uses the path as pushed, before any link or legacy path rewriting.
            if (roots != null && roots.contains(entry.path)) {
                cacheNextPath = true;
            }

            if (this.isExcludedPath(entry.path)) {
                progress += entry.weight;

                if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                    Logger2.debug("FileEnumerator", entry.path + " has been filtered out.");

                continue;
            }

            // A skipped entry still adds its weight so progress stays accurate for subtrees that
            // are never walked.
            FileUtils file = new FileUtils(entry.path);
            if (!file.canRead()) {
                progress += entry.weight;

                if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                    Logger2.debug("FileEnumerator", entry.path + " isn't allowed to read.");

                continue;
            }

            FileStat stat = new FileStat();
            boolean resolved = resolveLinks(entry, stat);
            // The ancestor check applies only to entries rewritten by resolveLinks, so a link into
            // an already walked tree is skipped. A plain path is skipped only on an exact cache
            // match.
            if (!resolved //Not a reasonable file
                    || (entry.resolved && fileCache.containsAncestor(entry.path)) // it's ancestor path inside cache.
                    || fileCache.contains(entry.path)){ //it's already inside cache.
                progress += entry.weight;

                if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                    Logger2.debug("FileEnumerator", entry.path
                            +"\n Is reasovled file : " + resolved
                            + "\n Is Orig Link : " + entry.resolved
                            +"\n Ancestor contained in file cache : " + fileCache.containsAncestor(entry.path)
                            +"\n Contained in file cache : " + fileCache.contains(entry.path));

                continue;
            }

            // A directory adds no weight itself; its weight moves to its children. With two roots,
            // where /a holds four entries, each child gets 0.125, and progress is 0.125 after the
            // first file.
            if (stat.getType() == FileStat.FT_DIR) {
                expandDirectory(entry, pathStack, fileCache);
            }
            else if (stat.getType() == FileStat.FT_REG) {
                done = true;
                progress += entry.weight;
            } else {
                progress += entry.weight;

                if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                    Logger2.debug("FileEnumerator", entry.path + " is not FT_DIR or  FT_REG.");
            }

            // Only rewritten paths are cached here, which is what lets a later link to the same
            // target be detected.
            if (entry != null && entry.resolved) {
                fileCache.add(entry.path);
                if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                    Logger2.debug("FileEnumerator", "Add into cache : " + entry.path);
            }
        } while (!done && !pathStack.isEmpty());

        if (done && entry != null) {
            return new FileScanObject(entry.path);
        }

        return null;
    }

    private void expandDirectory(PathEntry entry, PathStack stack, PathCache cache) {
        FileUtils dir = new FileUtils(entry.path);
        // The stack is last-in first-out, so the last listed child is visited first and each
        // subtree is finished before its siblings.
        String[] files = dir.list();

        boolean expanded = false;
        if (null != files && files.length > 0) {
            // The slash check avoids building a doubled separator when the path already ends in
            // '/'.
            String prefix = (entry.path.charAt(entry.path.length()-1) == '/' ? entry.path : entry.path + '/');

            // Empty names are counted out first so the weight is split only among the children
            // actually pushed.
            int count = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].length() > 0) {
                    count++;
                }
            }

            if (count > 0) {
                float weight = entry.weight / count;
                for (int i = 0; i < files.length; i++) {
                    if (files[i].length() > 0) {
                        stack.push(prefix + files[i], weight );
                        expanded = true;
                    }
                }
            }
        }

        // An empty or unlistable directory has no children to carry its weight, so the weight is
        // added here.
        if (!expanded) {
            progress += entry.weight;
        }

        // Caches the directory expanded right after a root is popped. cacheNextPath is then
        // cleared, so deeper directories are not cached by this step.
        if (cacheNextPath) {
            cache.add(entry.path);
            if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                Logger2.debug("FileEnumerator", "Add into cache : " + entry.path);
            cacheNextPath = false;
        }
    }

    private String canonicalize(String path) {
        String canonical = null;

        try {
            // Falls back to the absolute path, then to the input itself. A null input can fall all
            // the way through and yield null.
            canonical = (new File(path)).getCanonicalPath();
        }
        catch(Exception e){
            try {
                canonical = (new File(path)).getAbsolutePath();
            }
            catch(Exception e2){
                canonical = path;
            }
        }
        return canonical;
    }

    private boolean resolveLinks(PathEntry entry, FileStat stat) {
        FileStat fsInfo = null;
        PathCache resolvedCache = null;
        boolean result = false;
        while (true) {
            // Runs on every pass, so a link target under the legacy prefix is also rewritten.
            String newPath = mapLegacyStoragePath(entry.path);
            if (null != newPath) {
                entry.path = newPath;
                entry.resolved = true;
            }

            try {
                // A null stat or an exception means the path cannot be examined, and the entry is
                // rejected.
                fsInfo = JniHelper.getFileStat(entry.path);
                if (null == fsInfo) {
                    result = false;
                    break;
                }
            }
            catch(Exception e2) {
                Logger2.debug("FileEnumerator", "getFileStat exception", e2);
                result = false;
                break;
            }

            // Not a link, we're done
            if (fsInfo.getType() != FileStat.FT_LNK) {
                result = true;
                break;
            }

            // It's a link, track it although we may not use the result
            // (if link points to link)
            entry.resolved = true;

            // A cache local to this call records each link visited, so a chain that returns to an
            // earlier link ends the loop.
            if (resolvedCache == null) {
                resolvedCache = new FileNameHashCache(context);
            }
            resolvedCache.add(entry.path);

            try {
                // Each target is canonicalized before the cycle check, so different spellings of
                // the same link path compare equal.
                String target = canonicalize(JniHelper.resolveSymLink(entry.path));

                if (null == target) {
                    result = false;
                    break;
                }
                entry.path = target;
            }
            catch (Exception e) {
                if (Logger2.isLoggable("FileEnumerator", Log.DEBUG))
                    Logger2.debug("FileEnumerator", "Got exception when to resolve path = "+entry.path+", e = "+e.toString());
                result = false;
                break;
            }

            // Cycle detected (link points back to a link previously visited)
            if (resolvedCache.contains(entry.path)) {
                result = false;
                break;
            }
        }

        if (resolvedCache != null) {
            resolvedCache.clear();
        }

        // Ignore the path with redundancy at this point
        if (result &&
                (entry.path.startsWith("./") || entry.path.endsWith("/.") || entry.path.contains("/./") ||
                        entry.path.startsWith("../") || entry.path.endsWith("/..") || entry.path.contains("/../"))) {
            result = false;
        }

        // The stat is copied only on success, so the caller's type check sees the final target's
        // type.
        if (result && fsInfo != null && stat != null) {
            stat.copyFrom(fsInfo);
        }

        return result;
    }

    private String mapLegacyStoragePath (String filePath) {
        // The rewrite applies only on API 17 and later; otherwise null means no change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null;
        }

        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File externalDir = Environment.getExternalStorageDirectory();
        if (externalDir == null) {
            return null;
        }

        final String LEGACY_PATH = "/storage/emulated/legacy";
        if (filePath.startsWith(LEGACY_PATH)) {
            Logger2.debug("FileEnumerator", "filePath.startsWith(LEGACY_PATH)");

            // The prefix is 24 characters. For example, "/storage/emulated/legacy/DCIM/a.jpg"
            // becomes the external storage directory followed by "/DCIM/a.jpg".
            int index = filePath.indexOf(LEGACY_PATH) + LEGACY_PATH.length();
            return (externalDir.toString() + filePath.substring(index));
        }

        return null;
    }

    /**
     * Null paths are never pushed, but pop still throws on an empty stack, so callers check
     * isEmpty first.
     */
    static class PathStack {
        private final Stack<PathEntry> entries = new Stack<>();

        public PathStack() {
        }

        public void push(String path, float weight) {
            if (null != path) {
                entries.push(new PathEntry(path, weight));
            }
        }

        public PathEntry pop() {
            return entries.pop();
        }

        public boolean isEmpty() {
            return entries.empty();
        }

        public void clear() {
            entries.clear();
        }
    }

    static class PathEntry {
        private String path;
        private float weight;
        /**
         * Set once a link or legacy path has been rewritten; it drives the ancestor check and
         * caching in scanNext.
         */
        private boolean resolved = false;

        public PathEntry(String path, float weight) {
            this.path = path;
            this.weight = weight;
        }
    }

    @Override
    public String getDescription() {
        return this.getClass().getName();
    }
}
