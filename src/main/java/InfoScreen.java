/**
 * The memory figures, shown in the canvas's message box.
 */
final class InfoScreen {
    InfoScreen() {
        MT.mainCanvas.showMemoryInfo();
    }
}
