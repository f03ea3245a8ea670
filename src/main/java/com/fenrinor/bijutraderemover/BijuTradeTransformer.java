/*
 * Rewrites one class's bytecode while it loads so that calls to a no-argument addRareTrades method
 * do nothing. transform matches the class by internal name and passes its byte array to patch,
 * which parses the class file by hand: it indexes the constant pool, finds the Methodref with that
 * name and descriptor, skips to the method table, and overwrites matching invokespecial
 * instructions inside each Code attribute in place. Reader supplies bounds-checked big-endian
 * reads over the same array. Its position is the parse state shared between steps. Any parse error
 * ends the patch and is logged.
 */
package com.fenrinor.bijutraderemover;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.launchwrapper.IClassTransformer;

public class BijuTradeTransformer implements IClassTransformer {
   /**
    * Internal slash-separated form. transform converts dotted names before comparing against it.
    */
   private static final String TARGET = "net/narutomod/entity/EntityNinjaMerchant$Base";
   private static final String METHOD = "addRareTrades";
   /**
    * JVM descriptor for a method that takes no arguments and returns void.
    */
   private static final String DESC = "()V";

   /**
    * Always returns the array it was given. patch mutates that array in place, so the caller sees
    * any change without a new array being built.
    */
   public byte[] transform(String name, String transformedName, byte[] bytes) {
      if (bytes == null) {
         return null;
      }

      // transformedName is preferred, and name is the fallback. Dots become slashes so a dotted
      // name such as net.narutomod.entity.EntityNinjaMerchant$Base matches TARGET.
      String targetName = transformedName != null ? transformedName : name;
      if (targetName != null && TARGET.equals(targetName.replace('.', '/'))) {
         try {
            int patched = patch(bytes);
            System.out.println("[BijuTradeRemover] Patched " + patched + " Biju Map trade call(s) in EntityNinjaMerchant$Base.");
            return bytes;
         } catch (Throwable e) {
            System.err.println("[BijuTradeRemover] Patch failed; leaving Naruto class unchanged: " + e);
            return bytes;
         }
      }

      return bytes;
   }

   private static int patch(byte[] bytes) throws IOException {
      Reader reader = new Reader(bytes);
      // class file magic 0xCAFEBABE
      if (reader.readU4() != 0xCAFEBABEL) {
         throw new IOException("Not a class file");
      }

      // minor and major version
      reader.readU2();
      reader.readU2();
      // Pool indices run from 1 to poolCount-1 and slot 0 is unused, so arrays sized poolCount are
      // indexed directly by pool index.
      int poolCount = reader.readU2();
      String[] utf8Values = new String[poolCount];
      int[] tags = new int[poolCount];
      int[] firstRefs = new int[poolCount];
      int[] secondRefs = new int[poolCount];
      int index = 1;

      while(index < poolCount) {
         int tag = reader.readU1();
         tags[index] = tag;
         switch(tag) {
         case 1:
            int length = reader.readU2();
            utf8Values[index] = new String(reader.readBytes(length), StandardCharsets.UTF_8);
            break;
         case 2:
         case 13:
         case 14:
         case 17:
         // Any tag not handled below stops the patch before any byte has been changed.
         default:
            throw new IOException("Unknown constant pool tag " + tag);
         case 3:
         case 4:
            reader.skip(4);
            break;
         case 5:
         case 6:
            // long and double entries take two pool slots
            reader.skip(8);
            ++index;
            break;
         case 7:
         case 8:
         case 16:
            firstRefs[index] = reader.readU2();
            break;
         case 9:
         case 10:
         case 11:
         case 12:
         case 18:
            // For NameAndType (12), firstRefs holds the name index and secondRefs the descriptor
            // index. For tags 9 to 11, secondRefs holds the NameAndType index.
            firstRefs[index] = reader.readU2();
            secondRefs[index] = reader.readU2();
            break;
         case 15:
            // MethodHandle is one kind byte plus a two-byte reference. Neither is needed here.
            reader.skip(3);
         }

         ++index;
      }

      int addRareTradesRef = -1;

      for(int i = 1; i < poolCount; ++i) {
         // Tag 10 is Methodref. Matching uses only the name and descriptor, not the owning class,
         // and the first match is kept.
         if (tags[i] == 10) {
            int nameAndTypeIndex = secondRefs[i];
            if (tags[nameAndTypeIndex] == 12) {
               String name = utf8Values[firstRefs[nameAndTypeIndex]];
               String descriptor = utf8Values[secondRefs[nameAndTypeIndex]];
               if (METHOD.equals(name) && DESC.equals(descriptor)) {
                  addRareTradesRef = i;
                  break;
               }
            }
         }
      }

      if (addRareTradesRef < 0) {
         throw new IOException("addRareTrades()V Methodref not found");
      }

      // access flags, this class, super class, interfaces
      reader.skip(2);
      reader.skip(2);
      reader.skip(2);
      // Two bytes per interface index, so three interfaces skip six bytes.
      reader.skip(2 * reader.readU2());
      // fields
      skipMembers(reader);
      int methodCount = reader.readU2();
      int patched = 0;

      for(int methodIdx = 0; methodIdx < methodCount; ++methodIdx) {
         // Each method begins with its access flags, name index and descriptor index, none of
         // which the scan uses.
         reader.skip(2);
         reader.skip(2);
         reader.skip(2);
         int attributeCount = reader.readU2();

         for(int attrIdx = 0; attrIdx < attributeCount; ++attrIdx) {
            int nameIndex = reader.readU2();
            long attrLength = reader.readU4();
            // Recorded so the reader can jump past the whole attribute afterwards, however much of
            // it was read.
            int attrStart = reader.position;
            if ("Code".equals(utf8Values[nameIndex])) {
               // max stack and max locals
               reader.skip(2);
               reader.skip(2);
               long codeLength = reader.readU4();
               if (codeLength > Integer.MAX_VALUE) {
                  throw new IOException("Huge Code attribute");
               }

               int codeLen = (int)codeLength;
               int codeStart = reader.position;

               // replace invokespecial (183) of the target Methodref with POP and two NOPs
               for(int offset = codeStart; offset + 2 < codeStart + codeLen; ++offset) {
                  // Opcode 183 is invokespecial, and its two operand bytes are a
                  // big-endian pool index, so the match only hits calls to the Methodref
                  // found above. POP (87) drops the receiver the call would have taken,
                  // and two NOPs keep the code length and every branch offset unchanged.
                  if ((bytes[offset] & 255) == 183 && u2At(bytes, offset + 1) == addRareTradesRef) {
                     bytes[offset] = 87;
                     bytes[offset + 1] = 0;
                     bytes[offset + 2] = 0;
                     ++patched;
                  }
               }
            }

            // Resetting from attrStart skips the rest of a Code attribute, such as its exception
            // table and nested attributes, as well as any other attribute left unread.
            reader.position = attrStart + (int)attrLength;
         }
      }

      return patched;
   }

   private static int u2At(byte[] bytes, int i) {
      // Big-endian, so the bytes 0x01 and 0x2C give 300.
      return (bytes[i] & 255) << 8 | bytes[i + 1] & 255;
   }

   /**
    * Each member has six bytes of flags, name and descriptor, then its attributes. Each attribute
    * has a two-byte name index and a four-byte length, and its body is skipped whole.
    */
   private static void skipMembers(Reader reader) throws IOException {
      int count = reader.readU2();

      for(int m = 0; m < count; ++m) {
         reader.skip(6);
         int attrCount = reader.readU2();

         for(int a = 0; a < attrCount; ++a) {
            reader.skip(2);
            long length = reader.readU4();
            if (length > Integer.MAX_VALUE) {
               throw new IOException("Huge attribute");
            }

            reader.skip((int)length);
         }
      }

   }

   /**
    * Sequential reader over the class bytes. position is accessible to the outer class, so patch
    * can record it and set it again.
    */
   private static final class Reader {
      final byte[] data;
      int position;

      Reader(byte[] data) {
         this.data = data;
      }

      int readU1() throws IOException {
         // Every read is bounds-checked, so truncated input raises IOException instead of running
         // off the array.
         if (this.position >= this.data.length) {
            throw new IOException("EOF");
         } else {
            return this.data[this.position++] & 255;
         }
      }

      int readU2() throws IOException {
         return this.readU1() << 8 | this.readU1();
      }

      long readU4() throws IOException {
         // Casting the first byte to long keeps the top byte from turning the result negative. For
         // example, 0xCA 0xFE 0xBA 0xBE yields 3405691582, which equals 0xCAFEBABEL.
         return (long)this.readU1() << 24 | this.readU1() << 16 | this.readU1() << 8 | this.readU1();
      }

      void skip(int count) throws IOException {
         // A negative count, or one that reaches past the end, throws. A corrupt length therefore
         // cannot move position backwards or beyond the data.
         if (count >= 0 && this.position + count <= this.data.length) {
            this.position += count;
         } else {
            throw new IOException("EOF");
         }
      }

      byte[] readBytes(int count) throws IOException {
         if (count >= 0 && this.position + count <= this.data.length) {
            byte[] copy = Arrays.copyOfRange(this.data, this.position, this.position + count);
            this.position += count;
            return copy;
         } else {
            throw new IOException("EOF");
         }
      }
   }
}
