// Stand-in for Forge's IConfigSpec: a config spec that takes its values from loaded config data.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Host method: takes each value from data (null data = every value back to its default). */
    void acceptConfig(UnmodifiableConfig data);
}
