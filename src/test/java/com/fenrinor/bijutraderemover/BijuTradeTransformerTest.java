/*
 * Tests the coremod by passing class bytes through the transformers that the classpath manifest's
 * FMLCorePlugin names. Each result is defined in a fresh loader, and the test reads the trades
 * list of a new instance. The tests expect addRareTrades() calls to vanish from whatever bytes
 * arrive under the merchant's name. Other names, null bytes, bytes that do not parse and classes
 * without such calls should come back unchanged.
 */
package com.fenrinor.bijutraderemover;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;
import java.util.jar.Manifest;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.relauncher.IFMLLoadingPlugin;
import net.narutomod.entity.EntityNinjaMerchant;
import org.junit.Test;

public class BijuTradeTransformerTest {
   private static final String MERCHANT = "net.narutomod.entity.EntityNinjaMerchant$Base";

   // Calls addRareTrades() twice, with a branch and more work after; its long, double, int and
   // lambda constants take the reader through every kind of pool entry it knows.
   public static class RareTradeMerchant {
      public final List<String> trades = new ArrayList<>();
      private long stock = 3000000000L;
      private double price = 2.5;

      public RareTradeMerchant() {
         this.trades.add("common");
         this.addRareTrades();
         // The size check always passes here. It puts a branch and a later jump target after the
         // first call, so removing that call must still leave valid jumps and stack frames.
         if (this.trades.size() < 100000) {
            this.addRareTrades();
         }

         // Concatenating the long and the double makes the class use two-slot constants, giving
         // "3000000000 at 2.5".
         this.trades.add(this.stock + " at " + this.price);
      }

      private void addRareTrades() {
         Supplier<String> rare = () -> "rare";
         this.trades.add(rare.get());
      }
   }

   // As the mod loader does: the manifest names the plugin, and the plugin names the transformers.
   private static byte[] transformAsLoaded(String name, byte[] bytes) throws Exception {
      Enumeration<URL> manifests = BijuTradeTransformerTest.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
      while (manifests.hasMoreElements()) {
         try (InputStream in = manifests.nextElement().openStream()) {
            String plugin = new Manifest(in).getMainAttributes().getValue("FMLCorePlugin");
            if (plugin != null) {
               // Transformers run in the order the plugin lists them, each getting the previous
               // output. The return means only the first manifest with FMLCorePlugin counts.
               for (String transformer : ((IFMLLoadingPlugin)Class.forName(plugin).newInstance()).getASMTransformerClass()) {
                  bytes = ((IClassTransformer)Class.forName(transformer).newInstance()).transform(name, name, bytes);
               }

               return bytes;
            }
         }
      }

      throw new AssertionError("No FMLCorePlugin in any manifest");
   }

   private static byte[] bytesOf(Class<?> type) throws Exception {
      // Paths.get on a jar: URI throws unless a zip filesystem is open, so the class file must sit
      // in a directory on the classpath.
      return Files.readAllBytes(Paths.get(type.getResource("/" + type.getName().replace('.', '/') + ".class").toURI()));
   }

   // Defines the class in a fresh loader and returns the trades of a new instance.
   private static Object tradesOf(String name, byte[] bytes) throws Exception {
      // defineClass skips parent delegation, so the patched copy loads beside the unpatched class
      // the test already loaded through its class literal.
      Class<?> type = new ClassLoader(BijuTradeTransformerTest.class.getClassLoader()) {
         Class<?> define() {
            return this.defineClass(name, bytes, 0, bytes.length);
         }
      }.define();
      // newInstance runs the constructor, so the list shows which addRareTrades() calls remained.
      return type.getField("trades").get(type.newInstance());
   }

   @Test
   public void startRemovesTheBijuMapFromTheMerchant() throws Exception {
      byte[] patched = transformAsLoaded(MERCHANT, bytesOf(EntityNinjaMerchant.Base.class));
      // Unpatched, the stub's constructor would give [Kunai, Biju Map].
      assertEquals(Arrays.asList("Kunai"), tradesOf(MERCHANT, patched));
   }

   @Test
   public void removedCallsLeaveAClassThatLoadsAndRuns() throws Exception {
      byte[] patched = transformAsLoaded(MERCHANT, bytesOf(RareTradeMerchant.class));
      // The bytes are transformed under the merchant's name but defined under their own name, so
      // matching is by the name argument alone. With both calls gone, "rare" never appears.
      assertEquals(Arrays.asList("common", "3000000000 at 2.5"), tradesOf(RareTradeMerchant.class.getName(), patched));
   }

   @Test
   public void onlyTheMerchantIsTouched() throws Exception {
      byte[] other = bytesOf(EntityNinjaMerchant.Base.class);
      // The clone is taken before the call, so an in-place change to the array would also fail the
      // test.
      assertArrayEquals(other.clone(), new BijuTradeTransformer().transform("net.narutomod.entity.EntityNinjaMerchant", null, other));
      assertNull(new BijuTradeTransformer().transform(MERCHANT, MERCHANT, null));
      // The slash-separated form of the merchant's name is patched too.
      byte[] slashName = new BijuTradeTransformer().transform(MERCHANT.replace('.', '/'), null, other.clone());
      assertFalse(Arrays.equals(other, slashName));
   }

   @Test
   public void aFailedPatchLeavesTheClassAsItCame() throws Exception {
      byte[] notAClass = {1, 2, 3, 4, 5};
      byte[] noRareTrades = bytesOf(BijuTradeLoadingPlugin.class);
      // Bytes that cannot be parsed as a class come back unchanged.
      assertArrayEquals(notAClass.clone(), new BijuTradeTransformer().transform(MERCHANT, MERCHANT, notAClass));
      // A valid class with no addRareTrades() call also comes back unchanged.
      assertArrayEquals(noRareTrades.clone(), new BijuTradeTransformer().transform(MERCHANT, MERCHANT, noRareTrades));
   }
}
