// Stand-in for Flutter's engine (no registry here serves it): what a plug-in is registered with.
package io.flutter.plugin.common;

public interface PluginRegistry {
    interface Registrar {
        BinaryMessenger messenger();
    }
}
