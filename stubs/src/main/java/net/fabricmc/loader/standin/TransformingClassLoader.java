// Stand-in for Fabric Loader's transforming class loader (Knot), written for this mod's tests and example; not the real class.
package net.fabricmc.loader.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Child-first loader: every class on the class path, except the JDK, Mixin, ASM and this loader's own parts, is defined here
 * after Mixin has transformed it. Use it as the JVM's system class loader:
 * {@code -Djava.system.class.loader=net.fabricmc.loader.standin.TransformingClassLoader}.
 */
public class TransformingClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "org.objectweb.asm.", "net.fabricmc.api.", "net.fabricmc.loader."};
    private static volatile TransformingClassLoader instance;

    private final Set<String> defined = ConcurrentHashMap.newKeySet();
    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();

    public TransformingClassLoader(ClassLoader parent) {
        super("standin-transforming", parent);
        synchronized (TransformingClassLoader.class) {
            if (instance == null) instance = this;
        }
    }

    /** The system class loader if it is one of these, else one made on first use over this class's own loader. */
    public static TransformingClassLoader get() {
        if (instance == null) new TransformingClassLoader(TransformingClassLoader.class.getClassLoader());
        return instance;
    }

    boolean isDefined(String name) { return defined.contains(name.replace('/', '.')); }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                URL url = getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || "jrt".equals(url.getProtocol())) return super.loadClass(name, resolve);
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = StandInLauncher.transform(name, bytes);
                c = defineClass(name, bytes, 0, bytes.length, domain(url, name));
                defined.add(name);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private ProtectionDomain domain(URL url, String name) {
        String s = url.toString();
        String location = s.startsWith("jar:") ? s.substring(4, s.indexOf("!/")) : s.substring(0, s.length() - name.length() - 6);
        return domains.computeIfAbsent(location, l -> {
            try {
                return new ProtectionDomain(new CodeSource(URI.create(l).toURL(), (Certificate[]) null), null, this, null);
            } catch (Exception e) {
                return new ProtectionDomain(null, null, this, null);
            }
        });
    }
}
