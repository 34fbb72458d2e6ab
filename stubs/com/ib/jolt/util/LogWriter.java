// Replacement for the outside package com.ib.jolt, which no registry serves: one log line a call, to standard error.
package com.ib.jolt.util;

public class LogWriter {
   public static void Error(Object source, Object... args) {
      write("ERROR", source, args);
   }

   public static void Warn(Object source, Object... args) {
      write("WARN", source, args);
   }

   public static void Info(Object source, Object... args) {
      write("INFO", source, args);
   }

   public static void Debug(Object source, Object... args) {
      write("DEBUG", source, args);
   }

   private static void write(String level, Object source, Object... args) {
      StringBuilder line = new StringBuilder(level).append(' ');
      line.append(source instanceof Class ? ((Class<?>) source).getSimpleName()
            : source == null ? "-" : source.getClass().getSimpleName());
      for (Object arg : args) {
         line.append(' ').append(arg);
      }
      System.err.println(line);
   }
}
