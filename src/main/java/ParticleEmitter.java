/**
 * Simulates up to capacity particles in parallel arrays, with positions in fixed point (pixels
 * times 16384) and a static integer sine table built on first construction. The spawn methods
 * append particles after lastIndex, first clamping the count to the free slots, and either radiate
 * them from a point by angle or aim them at a target. update ages, drags, accelerates and moves
 * each particle in 0..lastIndex, and removes expired ones by moving the last particle into the gap
 * so the live slots stay packed. isqrt supplies the integer distance used for aimed spawning.
 */
public final class ParticleEmitter
{
    public int[] lifetimes;
    public int[] xPositions;
    public int[] yPositions;
    public int[] xVelocities;
    public int[] yVelocities;
    public int accelX;
    public int accelY;
    public int windX;
    public int windY;
    public int dragFactor;
    /**
     * Index of the last live particle, -1 when the emitter is empty.
     */
    public int lastIndex;
    public int capacity;

    private static int tableSize = 360;
    private static short[] sineTable = new short[tableSize];
    private static boolean tableReady = false;

    public ParticleEmitter(int capacity, int accelX, int accelY, int windX, int windY,
                           int dragFactor, boolean boolParam)
    {
        if (!tableReady)
        {
            initSineTable();
            tableReady = true;
        }

        this.lifetimes = new int[capacity];
        this.xPositions = new int[capacity];
        this.yPositions = new int[capacity];
        this.xVelocities = new int[capacity];
        this.yVelocities = new int[capacity];
        this.capacity = capacity;
        this.accelX = accelX;
        this.accelY = accelY;
        // Wind is stored shifted left by 8, and update adds it straight to the velocity.
        this.windX = windX << 8;
        this.windY = windY << 8;
        this.dragFactor = dragFactor;
        this.lastIndex = -1;
    }

    private static void initSineTable()
    {
        int N = tableSize;
        // By integer division pi evaluates to 18000000 / 314159 = 57, about one radian in table
        // steps, so each step of the table is close to one degree.
        int pi = N * 100000 / 2 / 314159;
        int cos = N * pi;
        int tan = 0;

        // This coupled difference recurrence traces a sine wave whose peak is near N, so entry i
        // holds roughly 360 times the sine of i degrees, with entry 90 near the peak.
        for (int i = 0; i < N; i++)
        {
            int sin = tan / pi;
            cos -= sin;
            tan += cos / pi;
            sineTable[i] = (short) sin;
        }
    }

    /**
     * Spawn particles radiating from a fixed origin. 'angle' is the center
     * direction (degrees), 'angleSpread' controls the random deviation from it.
     */
    public final void spawnRadial(int count, int originX, int originY, int minSpeed,
                                  int speedRange, int angle, int angleSpread, int minLife, int lifeRange)
    {
        // Clamps the count to the free slots; an empty emitter (lastIndex -1) with capacity 10
        // asked for 15 spawns 10 - (-1) - 1 = 10.
        if (1 + count + lastIndex > capacity)
        {
            count = capacity - lastIndex - 1;
        }

        int ox = originX * 16384;
        int oy = originY * 16384;

        for (int i = 0; i < count; i++)
        {
            // The random offset has a magnitude of at most angleSpread / 2, and the two lines
            // after it wrap the result into 0..359 for the table lookup.
            int a = angle + GameController.nextRandom() % (angleSpread / 2 + 1);
            a -= (a >= 360 ? 360 : 0);
            int sinAngle = a < 0 ? a + 360 : a;
            // This index is 90 entries ahead of sinAngle, which gives the cosine for the y
            // velocity.
            int cosAngle = sinAngle + 90 >= 360 ? sinAngle - 270 : sinAngle + 90;
            int speed = speedRange != 0 ? minSpeed + GameController.nextRandom() % speedRange : minSpeed;
            int life = lifeRange != 0 ? minLife + GameController.nextRandom() % lifeRange : minLife;

            this.lastIndex++;
            int idx = this.lastIndex;
            this.lifetimes[idx] = life;
            this.xPositions[idx] = ox;
            this.yPositions[idx] = oy;
            this.xVelocities[idx] = speed * sineTable[sinAngle];
            this.yVelocities[idx] = speed * sineTable[cosAngle];
        }
    }

    /**
     * Spawn particles aimed toward a target point.
     */
    public final void spawnTowardPoint(int count, int minXAdd, int minYAdd, int maxXAdd, int maxYAdd,
                                       int targetX, int targetY, int minSpeed, int speedRange, int minLife, int lifeRange)
    {
        if (1 + count + this.lastIndex > this.capacity)
        {
            count = this.capacity - this.lastIndex - 1;
        }

        int xSpan = maxXAdd - minXAdd;
        int ySpan = maxYAdd - minYAdd;

        for (int i = 0; i < count; i++)
        {
            // Math.abs keeps the random offset within 0..span, so the start lies between the min
            // and max bounds.
            int startX = minXAdd + Math.abs(GameController.nextRandom() % (xSpan + 1));
            int startY = minYAdd + Math.abs(GameController.nextRandom() % (ySpan + 1));
            int speed = speedRange != 0 ? minSpeed + GameController.nextRandom() % speedRange : minSpeed;
            // The peak table value scales the speed to the same magnitude that spawnRadial
            // produces.
            int cosSpeed = speed * sineTable[90];
            int dx = targetX - startX;
            int dy = targetY - startY;
            // The distance is at least 1, so a start point that equals the target does not divide
            // by zero.
            int dist = Math.max(1, isqrt(dx * dx + dy * dy));
            int life = lifeRange != 0 ? minLife + GameController.nextRandom() % lifeRange : minLife;

            this.lastIndex++;
            int idx = this.lastIndex;
            this.lifetimes[idx] = life;
            this.xPositions[idx] = startX * 16384;
            this.yPositions[idx] = startY * 16384;
            this.xVelocities[idx] = cosSpeed * dx / dist;
            this.yVelocities[idx] = cosSpeed * dy / dist;
        }
    }

    public final void update(int dt)
    {
        // The bound is re-read on every pass because removals shrink lastIndex during the loop.
        for (int i = 0; i < this.lastIndex + 1; i++)
        {
            int newLife = this.lifetimes[i] - dt;

            if (newLife < 1)
            {
                if (i == this.lastIndex)
                {
                    this.lastIndex--;
                }
                else
                {
                    // The last particle is copied into this slot and i is decremented, so the
                    // moved particle is also aged in this pass.
                    this.lifetimes[i] = this.lifetimes[this.lastIndex];
                    this.xPositions[i] = this.xPositions[this.lastIndex];
                    this.yPositions[i] = this.yPositions[this.lastIndex];
                    this.xVelocities[i] = this.xVelocities[this.lastIndex];
                    this.yVelocities[i] = this.yVelocities[this.lastIndex];
                    this.lastIndex--;
                    i--;
                }

                continue;
            }

            this.lifetimes[i] = newLife;

            if (this.dragFactor != 0)
            {
                // Drag removes dragFactor / 16384 of the velocity per time unit; a dragFactor of
                // 1638 with dt 1 cuts the speed by about 10%.
                this.xVelocities[i] -= ((this.xVelocities[i] * this.dragFactor) * dt) >> 14;
                this.yVelocities[i] -= ((this.yVelocities[i] * this.dragFactor) * dt) >> 14;
            }

            this.xVelocities[i] += this.accelX * dt;
            this.yVelocities[i] += this.accelY * dt;
            // The velocity plus the wind, times dt and shifted right by 4, is the step added to
            // the position, which uses the 16384 scale.
            this.xPositions[i] += (((this.xVelocities[i] + this.windX) * dt) >> 4);
            this.yPositions[i] += (((this.yVelocities[i] + this.windY) * dt) >> 4);
        }
    }

    public static final int isqrt(int n)
    {
        int result = 0;
        int i = 15;

        // Bit-by-bit square root: for each bit from 2^15 down, candidate is (result + mask)^2 -
        // result^2, and the bit is kept if n can still pay for it; isqrt(10) returns 3.
        for (int mask = 32768; mask != 0; mask >>= 1)
        {
            int shift = i;
            i = shift - 1;
            int candidate = (result << 1) + mask << shift;

            if (n >= candidate)
            {
                result += mask;
                n -= candidate;
            }
        }

        return result;
    }

}
