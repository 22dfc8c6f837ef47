// Part of the stand-in launcher (the host's part, not rebuilt): the Mixin service over the game class loader.
package standin.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterConsole;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinServiceStandin extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    /**
     * Set by ClientBoot before MixinBootstrap.init; isValid reports false until then, and the
     * class and resource lookups below read it.
     */
    static volatile GameClassLoader loader;

    @Override public String getName() { return "Cerberus stand-in launcher"; }
    @Override public boolean isValid() { return loader != null; }

    @Override
    public void offer(IMixinInternal internal) {
        // The transformer made here goes to GameClassLoader, so classes it defines afterwards pass
        // through Mixin; any it defined before this call stay untransformed.
        if (internal instanceof IMixinTransformerFactory factory) loader.transformer(factory.createTransformer());
        super.offer(internal);
    }

    @Override protected ILogger createLogger(String name) { return new LoggerAdapterConsole(name); }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return null; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return loader.getResourceAsStream(name); }

    @Override public URL[] getClassPath() { return loader.getURLs(); }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, MixinServiceStandin.class.getClassLoader()); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true, 0); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException { return getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream input = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (input == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(input).accept(node, readerFlags);
            return node;
        }
    }
}
