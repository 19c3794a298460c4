/*
 * Reads settings for serviceClass from its manifest meta-data through PackageManager, keeps found
 * values in the shared metaCache map, and picks how requests are launched. Process checks compare
 * the service's declared process name with the package name, and that result both forces events
 * into requests and steers the launcher choice. Each process or meta-data query does a fresh
 * PackageManager lookup, and lookup failures yield null rather than throwing.
 */
package app.report;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.Map;

import config.FeatureFlags;
import logging.Logger;
import logging.LoggerFactory;
import app.monitor.CaptureFeature;

public class ServiceMetaConfig implements ConfigSource, TransportProvider {

    public static final Logger logger = LoggerFactory.getLogger(ServiceMetaConfig.class);

    public final PackageManager packageManager;
    public final String packageName;
    public final Map<String, Object> metaCache;
    public final Class<? extends Service> serviceClass;
    public final FeatureFlags flags;

    public ServiceMetaConfig(Context context, Class<? extends Service> serviceClass, Map<String, Object> metaCache, FeatureFlags flags) {
        this.packageManager = context.getPackageManager();
        this.packageName = context.getPackageName();
        this.serviceClass = serviceClass;
        this.metaCache = metaCache;
        this.flags = flags;
    }

    @Override
    public String getProcessName() {
        ServiceInfo serviceInfo = loadServiceInfo();
        return serviceInfo != null ? serviceInfo.processName : null;
    }

    @Override
    public PluginApi.Launcher<?> getLauncher() {
        Class<? extends PluginApi.Launcher<?>> clazz = resolveLauncherClass();
        // Only ServiceLauncher is matched; any other resolved class gives an AsyncStorageWriter.
        if (clazz == ServiceLauncher.class) {
            return new ServiceLauncher(serviceClass);
        }
        return new AsyncStorageWriter();
    }

    @Override
    public PluginApi.Launcher getRequestTransport() {
        return getLauncher();
    }

    /** Events travel in the request when the report service runs in another process. */
    @Override
    public boolean isRpcForced() {
        return isOtherProcess();
    }

    @Override
    public <T> T getMetaValue(String key) {
        // The cache wins over meta-data. A key already in the cache with a null value is read from
        // meta-data on each call but never stored, because only absent keys are cached.
        Object value = metaCache.get(key);
        if (value == null) {
            value = readMetaData(key);
        }
        // cache values read from the service meta-data
        if (value != null && !metaCache.containsKey(key)) {
            metaCache.put(key, value);
        }
        return (T) value;
    }

    public final Object readMetaData(String key) {
        ServiceInfo serviceInfo = loadServiceInfo();
        if (serviceInfo == null) {
            return null;
        }

        if (serviceInfo.metaData != null) {
            return serviceInfo.metaData.get(key);
        }
        return null;
    }

    public Class<? extends PluginApi.Launcher<?>> resolveLauncherClass(){
        // With threadExecutor enabled and the service in the app's own process this gives
        // AsyncStorageWriter; with the flag off, or the service in a separate process, it gives
        // ServiceLauncher.
        return flags.isEnabled(CaptureFeature.threadExecutor) && !isOtherProcess() ? AsyncStorageWriter.class : ServiceLauncher.class;
    }

    public final ServiceInfo loadServiceInfo() {
        ServiceInfo serviceInfo = null;
        try {
            ComponentName cn = new ComponentName(packageName, serviceClass.getName());
            serviceInfo = packageManager.getServiceInfo(cn, PackageManager.GET_META_DATA);
        } catch (Exception exception) {
            // Any failure, such as the service not being declared in the manifest, is logged and
            // becomes a null result.
            logger.log('d', "Failed extracting ServiceInfo for Acme service", exception);
        }
        return serviceInfo;
    }

    @Override
    public boolean isOtherProcess() {
        String processName = getProcessName();
        // A null process name, as when the service info cannot be loaded, counts as the same
        // process.
        return processName != null && !packageName.equals(processName);
    }

    @Override
    public <T> T getMetaValueOrDefault(String key, T defaultValue) {
        T value = (T) getMetaValue(key);
        return value != null ? value : defaultValue;
    }

    @Override
    public <T> void putMetaValue(String key, T value) {
        // A null key or value is dropped silently, so this method never adds a null entry to the
        // cache.
        if (key != null && value != null) {
            metaCache.put(key, value);
        }
    }
}
