// Stand-in for the game launcher's transformer interface; the host supplies the real one.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
   byte[] transform(String name, String transformedName, byte[] basicClass);
}
