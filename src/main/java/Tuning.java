/**
 * Tuning of the aiming mode (Settings state 5). Positions, speeds and ranges are in 1/256 pixel,
 * speeds per frame, except cameraSpeed, which is in pixels as MapViewport.centerOnPoint takes it.
 */
public class Tuning {
    public static final int maxVelocity = 512;
    public static final int minVelocity = 32;
    public static final int pushAcceleration = 128;
    // drag at maxVelocity
    public static final int friction = 64;
    public static final int cameraSpeed = 4;
    // frames between shots
    public static final int fireCooldown = 10;
    public static final int bounceImpulse = 512;
    public static final int bounceGravity = 64;
    public static final int maxFallSpeed = 256;
    public static final int bounceReturn = 64;
    // the aim stays in this box around the aiming unit: 80 by 80 pixels
    public static final int rangeWidth = 20480;
    public static final int rangeHeight = 20480;
    // at least twice the largest wander speed, so the wobble cannot step past its point
    public static final int wanderTolerance = 256;
    /**
     * One zone, the inner half of the range. wanderRanges and wanderSpeeds hold one more entry, for
     * an aim outside every zone, where it wobbles more.
     */
    public static final int[] zoneWidths = { 10240 };
    public static final int[] zoneHeights = { 10240 };
    public static final int[] wanderRanges = { 1024, 3072 };
    public static final int[] wanderSpeeds = { 32, 64 };
    // the script function that Settings.playSound runs for sounds 1 to 4; -1 would play nothing
    public static final int[] levelSounds = { 0, 1, 2, 3 };

    public static boolean sameTeam(int team, int otherTeam) {
        return team == otherTeam;
    }
}
