// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
// serves. The game only names the type.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
