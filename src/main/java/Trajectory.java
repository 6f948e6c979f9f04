/**
 * Launch data of a projectile: start position and initial velocity,
 * taken from speed tables indexed by shape.
 */
public final class Trajectory
{
    /**
     * Vertical velocity; negative is upward.
     */
    public int velY;
    /**
     * Horizontal velocity; its sign is chosen at random.
     */
    public int velX;
    /**
     * Start x, 7 px left of the given position.
     */
    public int startX;
    /**
     * Start y, 7 px above the given position.
     */
    public int startY;
    public byte shape;
    public byte style;

    /**
     * Horizontal speeds by shape index.
     */
    public static final byte[] speedXTable = new byte[]{30, 29, 29, 27, 25, 23, 20, 15, 15, 9, 8, 3, 0};

    /**
     * Upward speeds by shape index.
     */
    public static final byte[] speedYTable = new byte[]{18, 20, 34, 22, 25, 39, 29, 32, 42, 34, 44, 35, 45};

    public Trajectory(int x, int y, int index)
    {
        // index must be 0-12, the length of both tables. random(1) == 0 picks a leftward launch.
        this.velX = (GameCanvas3.resources.nextRandomMasked(1) == 0) ? -speedXTable[index] : speedXTable[index];
        this.velY = -speedYTable[index];
        // Platform type 2 uses half speed.
        if (GameCanvas3.platform.type == 2)
        {
            // An arithmetic shift rounds toward negative infinity: -35 becomes -18 but 15 becomes
            // 7, so leftward and upward speeds lose less.
            this.velX >>= 1;
            this.velY >>= 1;
        }
        // The start point is 7 px left of and 7 px above the given position.
        this.startX = x - 7;
        this.startY = y - 7;
    }
}
