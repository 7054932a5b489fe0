/**
 * The memory figures in the canvas's message box, drawn over a canvas cleared of the menu.
 */
final class InfoScreen {
    InfoScreen() {
        FileBrowserCanvas.menuOpen = false;
        MT.mainCanvas.repaint();
        // serviceRepaints makes the menu-free paint finish before the figures are drawn over it.
        MT.mainCanvas.serviceRepaints();
        MT.mainCanvas.showMemoryInfo();
    }
}
