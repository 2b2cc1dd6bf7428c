/*
 * Puts the MIDP services the program uses behind static methods: fonts and colours, timing and
 * vibration, application properties, resource streams, images wrapped in Sprite, sound players,
 * and byte arrays saved per slot in record stores. Record access opens a store named from the
 * slot, touches one record and closes the store in a finally block. Failures in record, resource
 * and image calls are caught here and surface as null results or writes that do nothing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Platform {
   public static final Painter painter = new Painter();
   public static Graphics graphics;
   public static int[] fontColors;
   public static Font[] fonts;

   public static void initFonts() {
      // All three entries get the same small plain system font, so font indices 0, 1 and 2 measure
      // and draw identically.
      fonts = new Font[3];
      fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fonts[1] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   public static void quit() {
      MainCanvas.instance.stopThread();
   }

   public static void vibrate(int duration) {
      PlatformMIDlet.display.vibrate(duration);
   }

   public static void sleep(int millis) {
      // A zero or negative delay yields the thread instead of sleeping; an interrupt ends the
      // sleep early and is ignored.
      if(millis <= 0) {
         Thread.yield();
      } else {
         try {
            Thread.sleep(millis);
         } catch (InterruptedException e) {
            ;
         }

      }
   }

   public static long getTime() {
      return System.currentTimeMillis();
   }

   public static void copyArray(Object src, int srcPos, Object dest, int destPos, int length) {
      System.arraycopy(src, srcPos, dest, destPos, length);
   }

   public static boolean isDemoMode() {
      String mode = PlatformMIDlet.instance.getAppProperty("DemoMode");
      // Compared after upper-casing, so "on" or "On" also enable demo mode; an absent property
      // gives false.
      return mode == null?false:mode.toUpperCase().compareTo("ON") == 0;
   }

   public static String getVersion() {
      return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
   }

   public static void requestUrl(String url) {
      // Chained tasks run first, then the platform request is made; a failed request is ignored
      // and the app is still destroyed after a 300 ms pause.
      ChainedTask.runAll();

      try {
         PlatformMIDlet.instance.platformRequest(url);
      } catch (Exception e) {
         ;
      }

      sleep(300);
      PlatformMIDlet.instance.destroyApp(true);
   }

   public static DataReader openResource(String path) {
      InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
      return stream == null?null:new DataReader(new DataInputStream(stream));
   }

   public static byte[] readRecord(int slot) {
      // Slot 3 maps to the store "RMS3"; record index 0 is record id 1, since record store ids
      // start at 1.
      return loadRecord("RMS" + slot, 0);
   }

   public static void writeRecord(int slot, byte[] data, int length) {
      try {
         saveRecord("RMS" + slot, 0, data, length);
      } catch (Exception e) {
         ;
      }

   }

   private static byte[] loadRecord(String name, int index) {
      RecordStore store = null;

      byte[] record;
      try {
         // Passing false means a missing store is not created; openRecordStore then throws and the
         // catch returns null.
         store = RecordStore.openRecordStore(name, false);
         // A store with fewer than index + 1 records has no such record, so null is returned, and
         // the finally block still closes the store.
         if(store.getNumRecords() < index + 1) {
            record = null;
            return record;
         }

         record = store.getRecord(1 + index);
      } catch (Exception e) {
         return null;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }

      }

      return record;
   }

   private static void saveRecord(String name, int index, byte[] data, int length) {
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(name, true);
         int numRecords = store.getNumRecords();
         // With index 0 and an empty store the loop runs 0 times and addRecord creates id 1; index
         // 2 on an empty store adds ids 1 and 2 as padding and the data becomes id 3.
         if(numRecords < index + 1) {
            // pad with one-byte records until the target record id exists
            for(int i = 0; i < index + 1 - numRecords - 1; ++i) {
               // Each padding record copies the first byte of data, so data must hold at least one
               // byte.
               store.addRecord(data, 0, 1);
            }

            store.addRecord(data, 0, length);
         } else {
            store.setRecord(index + 1, data, 0, length);
         }
      } catch (Exception e) {
         ;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
            ;
         }

      }

   }

   public static ChainedTask createSound(int mediaType, String resourceName) {
      // The 0 to 5 range check is only passed on to setDebugMode; an AudioPlayer is created for
      // every media type.
      setDebugMode(mediaType >= 0 && mediaType <= 5);
      return new AudioPlayer(mediaType, resourceName);
   }

   public static Painter getPainter() {
      return painter;
   }

   public static int getScreenHeight() {
      return MainCanvas.screenHeight;
   }

   public static int getScreenWidth() {
      return MainCanvas.screenWidth;
   }

   public static Sprite createImage(int id, byte[] data, int offset, int length) {
      return new Sprite(Image.createImage(data, offset, length));
   }

   public static Sprite loadImage(int id, String path) {
      Image image = getResourceImage(path);
      return image == null?null:new Sprite(image);
   }

   private static Image getResourceImage(String path) {
      InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
      // Null comes back both for a missing resource and for data that decodeImage cannot turn into
      // an image.
      return stream == null?null:decodeImage(stream);
   }

   private static Image decodeImage(InputStream stream) {
      try {
         Image image = Image.createImage(stream);
         // Pauses 50 ms after each successful decode; the finally block closes the stream whether
         // decoding succeeds or fails.
         sleep(50);
         return image;
      } catch (Exception e) {
         return null;
      } finally {
         try {
            stream.close();
         } catch (Exception e) {
            ;
         }

      }
   }

   public static Sprite createEmptyImage(int width, int height) {
      Sprite sprite = new Sprite(Image.createImage(width, height));
      sprite.mutable = true;
      return sprite;
   }

   public static Sprite createRgbImage(int[] rgb, int width, int height) {
      // processAlpha is true, so the top byte of each ARGB value is kept as transparency.
      return new Sprite(Image.createRGBImage(rgb, width, height, true));
   }

   public static void resetLayout() {
      MainCanvas.repaintAndWait();
   }

   public static void logDebug(boolean condition, String message) {
   }

   public static void setDebugMode(boolean condition) {
      logDebug(condition, null);
   }

   static {
      // fontColors refers to the same array as the palette, so changes through either are seen by both.
      fontColors = ColorPalette.palette;
   }
}
