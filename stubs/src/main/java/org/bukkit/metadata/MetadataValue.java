// Stand-in for the Paper API's MetadataValue: only what the plugin calls.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
    boolean asBoolean();
}
