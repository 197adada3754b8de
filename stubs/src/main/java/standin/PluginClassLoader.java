// Stand-in for the Paper server API: loads one plug-in jar.
package standin;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * A class loader for one plug-in jar, with the host's loader as parent. Classes come from the
 * parent, then the jar, then the jars of the other plug-ins (so a plug-in can use the classes of
 * the plug-ins it depends on). Resources (plugin.yml, config.yml, ...) come from the jar first,
 * so a plug-in always reads its own files.
 */
public final class PluginClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private final List<PluginClassLoader> all;

    /** {@code all} is the host's shared list of plug-in loaders; this loader adds itself. */
    PluginClassLoader(URL jar, ClassLoader parent, List<PluginClassLoader> all) {
        super(new URL[] {jar}, parent);
        this.all = all;
        all.add(this);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException e) {
            for (PluginClassLoader other : all) {
                if (other == this) continue;
                Class<?> c = other.ownClass(name);
                if (c != null) return c;
            }
            throw e;
        }
    }

    /** A class from this loader's own jar, or null. */
    private Class<?> ownClass(String name) {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }
}
