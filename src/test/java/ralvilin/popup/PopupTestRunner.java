/*
 * Adjusts Robolectric's instrumenting class loader for each test method, starting from the default
 * configuration and adding a single package exclusion, so every test on this runner gets the same
 * class setup.
 */
package ralvilin.popup;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the app's org.apache.http taken whole from httpclient 4.5 (the classpath) rather
 * than partly from the few legacy classes that android-all also carries, which httpclient's https support cannot use.
 */
public class PopupTestRunner extends RobolectricTestRunner {

    public PopupTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The trailing dot limits the match to org.apache.http and its subpackages.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").build();
    }
}
