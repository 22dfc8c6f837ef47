// Part of the stand-in launcher (the host's part, not rebuilt): loads the game's stand-in classes and
// the mod's classes itself, child first, and passes their bytes through the Mixin transformer.
package standin.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private volatile IMixinTransformer transformer;

    GameClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    void transformer(IMixinTransformer value) { transformer = value; }

    /** The class file from the game's and the mod's jars, or null when another loader holds it. */
    byte[] ownBytes(String name) throws IOException {
        if (name.startsWith("standin.boot.")) return null;
        URL resource = findResource(name.replace('.', '/') + ".class");
        if (resource == null) return null;
        try (InputStream input = resource.openStream()) {
            return input.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try {
                    bytes = ownBytes(name);
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
                if (bytes == null) return super.loadClass(name, resolve);
                IMixinTransformer current = transformer;
                if (current != null) bytes = current.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }
}
