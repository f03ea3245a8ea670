// Stand-in for the game's launcher and mod loader: loads coremods from a mods folder, passes
// every class it defines through their transformers, then starts the main class.
package net.minecraft.launchwrapper;

import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;

public class Launch extends URLClassLoader {
   private final List<IClassTransformer> transformers = new ArrayList<>();

   private Launch(URL[] urls) {
      // No parent: the game's classes are defined here, so they pass the transformers.
      super(urls, null);
   }

   protected Class<?> findClass(String name) throws ClassNotFoundException {
      // The launcher's own interfaces are shared with the classes loaded here.
      if (name.startsWith("net.minecraft.launchwrapper.") || name.startsWith("net.minecraftforge.fml.relauncher.")) {
         return Launch.class.getClassLoader().loadClass(name);
      }

      URL resource = this.findResource(name.replace('.', '/') + ".class");
      if (resource == null) {
         throw new ClassNotFoundException(name);
      }

      try {
         URLConnection connection = resource.openConnection();
         byte[] bytes = new byte[connection.getContentLength()];
         try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
            in.readFully(bytes);
         }

         for (IClassTransformer transformer : this.transformers) {
            // This stub passes the same name as both name and transformedName. The real launcher
            // passes the untransformed and the remapped name, which can differ.
            bytes = transformer.transform(name, name, bytes);
         }

         return this.defineClass(name, bytes, 0, bytes.length);
      } catch (Exception e) {
         throw new ClassNotFoundException(name, e);
      }
   }

   // Launch <mods folder> <main class> [args...]
   public static void main(String[] args) throws Exception {
      // The real Launch.main parses options such as --tweakClass. It takes no mods folder and main
      // class as its first two arguments.
      List<URL> urls = new ArrayList<>();
      for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
         urls.add(new File(entry).toURI().toURL());
      }

      List<String> plugins = new ArrayList<>();
      File[] mods = new File(args[0]).listFiles((dir, file) -> file.endsWith(".jar"));
      for (File mod : mods != null ? mods : new File[0]) {
         urls.add(mod.toURI().toURL());
         try (JarFile jar = new JarFile(mod)) {
            Manifest manifest = jar.getManifest();
            String plugin = manifest != null ? manifest.getMainAttributes().getValue("FMLCorePlugin") : null;
            if (plugin != null) {
               plugins.add(plugin);
            }
         }
      }

      Launch loader = new Launch(urls.toArray(new URL[0]));
      for (String plugin : plugins) {
         IFMLLoadingPlugin loading = (IFMLLoadingPlugin)loader.loadClass(plugin).newInstance();
         for (String transformer : loading.getASMTransformerClass()) {
            loader.transformers.add((IClassTransformer)loader.loadClass(transformer).newInstance());
         }
      }

      String[] rest = new String[args.length - 2];
      System.arraycopy(args, 2, rest, 0, rest.length);
      Thread.currentThread().setContextClassLoader(loader);
      loader.loadClass(args[1]).getMethod("main", String[].class).invoke(null, (Object)rest);
   }
}
