/*
 * Sink for text a console area sends; JConsole writes it into its input pipe.
 */
package com.caltavel.terminal;

interface ExtendedConsole {
  void send(String s);
}
