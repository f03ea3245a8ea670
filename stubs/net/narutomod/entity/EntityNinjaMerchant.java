// Stand-in for the other mod's merchant: only the members the transformer looks for.
package net.narutomod.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityNinjaMerchant {
   public static class Base {
      public final List<String> trades = new ArrayList<>();

      public Base() {
         this.trades.add("Kunai");
         this.addRareTrades();
      }

      private void addRareTrades() {
         this.trades.add("Biju Map");
      }
   }

   // Spawns one merchant and shows its trades, as the game would.
   public static void main(String[] args) {
      System.out.println("Ninja merchant trades: " + new Base().trades);
   }
}
