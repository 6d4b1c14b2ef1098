/*
 * A JUnit runner built on RobolectricTestRunner that replaces the sandbox builder in Robolectric's
 * injector. Each sandbox then gets a class loader that, for each class, first looks at a .class
 * file in a directory on the system class path. If those bytes are already instrumented, it
 * defines them directly. Otherwise, and for classes found in jars, it defers to Robolectric's SDK
 * sandbox loader. As a result, already instrumented classes on the class path are used instead of
 * same-named classes in the SDK jar.
 */
package framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

import javax.inject.Inject;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ResourcesMode;
import org.robolectric.annotation.SQLiteMode;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.SandboxManager;
import org.robolectric.internal.bytecode.ClassDetails;
import org.robolectric.internal.bytecode.ClassInstrumentor;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.ShadowProviders;
import org.robolectric.pluginapi.Sdk;

/**
 * Runs tests in Robolectric's sandbox, which reads a class that the SDK jar holds from that jar.
 * The project's own classes that are already instrumented, such as android.telephony.CellIdentity,
 * come first here, so the SDK's classes of the same name do not hide them.
 */
public class FrameworkTestRunner extends RobolectricTestRunner {

    public FrameworkTestRunner(Class<?> testClass) throws InitializationError {
        // Binding ProjectFirstSandboxBuilder to SandboxBuilder means every sandbox this runner
        // makes is built by it.
        super(testClass, defaultInjector().bind(SandboxManager.SandboxBuilder.class, ProjectFirstSandboxBuilder.class).build());
    }

    public static class ProjectFirstSandboxBuilder implements SandboxManager.SandboxBuilder {
        private final AndroidSandbox.TestEnvironmentSpec testEnvironmentSpec;

        private final ShadowProviders shadowProviders;

        private final ClassInstrumentor classInstrumentor;

        /**
         * Robolectric's injector supplies these three dependencies when it creates the builder.
         */
        @Inject
        public ProjectFirstSandboxBuilder(AndroidSandbox.TestEnvironmentSpec testEnvironmentSpec,
                ShadowProviders shadowProviders, ClassInstrumentor classInstrumentor) {
            this.testEnvironmentSpec = testEnvironmentSpec;
            this.shadowProviders = shadowProviders;
            this.classInstrumentor = classInstrumentor;
        }

        @Override
        public AndroidSandbox build(InstrumentationConfiguration config, Sdk runtimeSdk, Sdk compileSdk,
                ResourcesMode.Mode resourcesMode, SQLiteMode.Mode sqliteMode) {
            // Passes every argument through to AndroidSandbox. The only change is that the sandbox
            // gets a ProjectFirstClassLoader.
            return new AndroidSandbox(runtimeSdk, compileSdk, resourcesMode, testEnvironmentSpec,
                    new ProjectFirstClassLoader(config, runtimeSdk, classInstrumentor), shadowProviders, sqliteMode);
        }
    }

    static class ProjectFirstClassLoader extends AndroidSandbox.SdkSandboxClassLoader {
        ProjectFirstClassLoader(InstrumentationConfiguration config, Sdk runtimeSdk, ClassInstrumentor classInstrumentor) {
            super(config, runtimeSdk, classInstrumentor);
        }

        /** Defines a class from the build output, not a jar, when its bytes are already instrumented. */
        @Override
        public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Asks the system class loader where the class file is. A class in a directory gives a
            // "file" URL, while one inside a jar gives a "jar" URL and skips this branch.
            URL url = ClassLoader.getSystemResource(name.replace('.', '/') + ".class");
            if (url != null && "file".equals(url.getProtocol())) {
                // The per-name lock and the findLoadedClass check stop two threads from defining
                // the same class twice, which defineClass would reject with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    byte[] bytes = read(url);
                    // Only bytes that are already instrumented are defined as they are. Other
                    // classes go to the superclass, which instruments them.
                    if (new ClassDetails(bytes).isInstrumented()) {
                        return defineClass(name, bytes, 0, bytes.length);
                    }
                }
            }
            // Reached for jar classes, for classes not on the system class path, and for directory
            // classes that are not instrumented.
            return super.loadClass(name, resolve);
        }

        private static byte[] read(URL url) {
            try (InputStream in = url.openStream()) {
                return in.readAllBytes();
            } catch (IOException e) {
                // loadClass can only declare ClassNotFoundException, so a read failure is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }
}
