/*
 * Entry point that only constructs an instance; nothing else runs.
 */
package org.pritador.oasis;

public class JaiPngToGif {

   public static void main(String[] args) {
      new JaiPngToGif();
   }
}
