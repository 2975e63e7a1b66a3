/**
 * One fire particle of the title screen (MainMenu).
 */
public class Particle {
    int x, y, frame, driftX;
    boolean active;
}
