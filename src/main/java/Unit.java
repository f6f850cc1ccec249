import javax.microedition.lcdui.Graphics;

// A single customer unit sitting on the counter (or walking)
// Tracks energy drain, order state, and rendering position.
public final class Unit {
    public boolean served = false;
    public int distance;     // approach progress: 32767 at spawn, 0 once at the counter
    public int heading;      // lateral offset for movement
    public int variant;      // sprite variation index 0-5
    public int[] order;      // item IDs this unit is waiting for
    public int face;         // face overlay index 0-19
    public int counter;      // which counter slot (0-2)
    public int state;        // 0=arriving, 1=at counter, 2=order taken, 3=served, 4=gave up
    public int energy;       // 0..1200000 — higher = happier/better
    public int timer;        // ms spent in the current state
    public int steamTimer = 0;  // sub-timer for the low-energy effect frequency
    // Computed each frame in render()
    public int screenX;
    public int screenY;

    // Packs the Unit into an array for saving
    public final int[] serialize() {
        // Fixed 16-int layout that deserialize reads by the same indices, so the two must change
        // together. Card slots past the count are stored as -1.
        int[] data = new int[16];
        data[0] = counter;
        data[1] = order.length;
        data[2] = order[0];
        data[3] = order.length > 1 ? order[1] : -1;
        data[4] = order.length > 2 ? order[2] : -1;
        data[5] = state;
        data[6] = energy;
        data[7] = timer;
        data[8] = variant;
        data[9] = face;
        data[10] = served ? 1 : 0;
        data[11] = distance;
        data[12] = heading;
        data[13] = screenX;
        data[14] = screenY;
        data[15] = steamTimer;
        return data;
    }

    // Called when loading a game - rebuilds a Unit from the saved array
    public final void deserialize(int[] data) {
        if (data == null) return;
        counter = data[0];
        int cardCount = data[1];
        // The saved count must be 1 to 3, since only three item IDs are stored and order[0] is
        // always read.
        order = new int[cardCount];
        order[0] = data[2];
        if (cardCount > 1) order[1] = data[3];
        if (cardCount > 2) order[2] = data[4];
        state = data[5];
        energy = data[6];
        timer = data[7];
        variant = data[8];
        face = data[9];
        served = (data[10] != 0);
        distance = data[11];
        heading = data[12];
        screenX = data[13];
        screenY = data[14];
        steamTimer = data[15];
    }

    public Unit(int counterSlot) {
        // The masked random is non-negative, so energy starts at 85% to 94% of the maximum. A draw
        // of 5 gives 90%, which is 1080000.
        energy = 1200000 * (85 + (MathUtil.random.nextInt() & 0xFFFF) % 10) / 100;
        counter = counterSlot;
        boolean flip = (MathUtil.random.nextInt() & 1) == 0;
        face = (MathUtil.random.nextInt() & 0xFFFF) % 20;
        variant = (MathUtil.random.nextInt() & 0xFFFF) % 3;
        if(flip) variant += 3;
        // Order size grows with mode level and elapsed time. With modeLevel 1 and elapsedTime
        // 250000 the base is 1000 + 1500 = 2500, plus 0..2399, so 1 + 2500..4899 / 2500 gives 2
        // items. At level 0 and time 0 it is always 1 item.
        int itemCount = 1 + ((CafeGame.modeLevel * 1000) + ((CafeGame.elapsedTime
                * (CafeGame.modeLevel + 5)) / 1000)
                + ((MathUtil.random.nextInt() & 0xFFFFFFF) % 2400)) / 2500;

        if(itemCount > 3) itemCount = 3;

        order = new int[itemCount];
        for(int i = 0; i < itemCount; i++) {
            if((MathUtil.random.nextInt() & 1) == 0) {
                order[i] = 11 + (MathUtil.random.nextInt() & 0xFFFF) % 3;
            } else {
                order[i] = 2 + (MathUtil.random.nextInt() & 0xFFFF) % 3;
            }
            // An ID whose stations entry is null is drawn again, so at least one of the six
            // mapped entries must be set for this loop to end.
            if(CafeGame.stations[Card.typeSlot[order[i]]] == null) {
                i--;
            }
        }

        distance = 32767;
        // Java's % keeps the sign, so heading spans -32766..32766 and the offset can go either
        // way.
        heading = MathUtil.random.nextInt() % 32767;
        state = 0;
    }

    public final boolean placeOrder() {
        if(distance != 0) {
            return false;
        }
        switch(state) {
            case 1:
                // Publishes this same array without copying it, because Card matches orders by
                // reference.
                CafeGame.customerOrders[counter] = order;
                state = 2;
                // Long math avoids the 24e9 intermediate. A quick pickup earns more: timer 0 adds
                // 300000, timer 10000 adds 150000, and 20000 or more adds nothing because
                // gainEnergy drops non-positive amounts.
                gainEnergy((int)((20000 - timer) * 1200000L / 20000L / 4L));
                timer = 0;
                return true;
            default:
                return false;
        }
    }

    private void gainEnergy(int amount) {
        // Ignore invalid amounts
        if (amount <= 0) return; 

        energy += amount;
        
        // Cap the energy if it exceeds the max limit
        if (energy > 1200000) energy = 1200000; 
        
        // Effect type grows with the amount of energy gained
        int emoteType = 1 + (amount * 5 / 1200000);
        
        // Spawn the emote bubble animation
        CafeGame.bubbleEffects.spawn(
            emoteType,
            screenX,
            screenY,
            20000,
            20000,
            0,
            0,
            0,
            0,
            2000,
            500,
            1,
            0,
            0
        );
    }

    public final void serve() {
        if(served) {
            return;
        }
        CafeGame.clearOrders(counter);
        // At full energy with 3 items the bonus is 1200000*27/8/1200000 = 3, for 12 money in all.
        // One card at half energy gets no bonus.
        int energyBonus = energy * order.length * 9 / 8 / 1200000;
        CafeGame.addMoney(order.length * 3 + energyBonus);
        served = true;
        timer = 0;
        state = 3;
        CafeGame.servedTotal++;
    }

    public final void update(long deltaT) {
        timer = (int)(timer + deltaT);
        if(state != 4 && state != 3 && timer > 5000) {
            // Drain grows with elapsed time. With deltaT 100, modeLevel 0, no upgrade and
            // elapsedTime 0 the drain is 100*11*540000/2160000 = 275.
            energy = (int)((long)energy - deltaT * (11 + CafeGame.modeLevel * 2 - CafeGame.upgradeLevels[3] * 3) * (CafeGame.elapsedTime + 540000) / 2160000L);
            if(energy <= 0) {
                energy = 0;
                timer = 0;
                state = 4;
                CafeGame.steamEffects.spawn(4, screenX, screenY, 5000, 5000, 0, -2000, 5000, 3000, 1000, 300, 0, 5, 0);
            }
        }
        if((state == 3 || state == 4) && timer > 1000 - CafeGame.modeLevel * 100) {
            CafeGame.removeQueueEntry(this);
            if(state == 4) {
                CafeGame.lostTotal++;
                CafeGame.fillLevel++;
            }
        }
        if(energy < 120000) {
            steamTimer = (int)(steamTimer + deltaT);
            // The steam interval runs from 500 ms at 0 energy to 1499 ms just under 120000.
            // Subtracting the interval keeps the leftover time.
            int interval = 500 + energy * 10000 / 1200000;
            if(steamTimer > interval) {
                steamTimer -= interval;
                CafeGame.steamEffects.spawn(1, screenX, screenY, 5000, 5000, 0, -2000, 5000, 3000, 1000, 300, 0, 5, 0);
            }
        }
    }

    public final void approach(int step, int floor) {
        int before = distance;
        distance -= step;
        if(distance < 0) {
            distance = 0;
        }
        if(distance < floor) {
            distance = floor;
        }
        // State 1 is entered only on the step that first brings distance to 0. A positive floor
        // keeps it from ever arriving.
        if(before != 0 && distance == 0) {
            state = 1;
            timer = 0;
        }
    }

    public final void render(Graphics g, int originX, int originY) {
        int px = originX + (heading * 10 / 65535);
        px = px - (distance * (50 + counter * 15) / 65535);
        // At spawn, distance 32767 puts the unit 149 px above originY, and it reaches originY when
        // distance hits 0.
        int py = originY - ((distance * 300 / 320 * 320) / 65535);
        screenX = px;
        screenY = py - 32;
        g.drawImage(CafeGame.imgCustomerShadow, px, py, 3);
        if(state == 3 || state == 4) {
            py += MathUtil.waveTable[timer & 255] * 32 / 1536;
        }
        if(distance != 0) {
            // With a BOTTOM anchor, the lowest 8 px of the sprite are drawn as left and right
            // halves bobbing half a wave apart (+128 of 256). The rest is then drawn unshifted.
            // Each clip is bounded by the screen.
            g.setClip(px - 32, py - 8, 32, 32);
            g.clipRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.drawImage(CafeGame.imgCustomerBodies[variant], px, py - ((256 + MathUtil.waveTable[(distance / 8) & 255]) * 32 / 4000), 33);
            
            g.setClip(px, py - 8, 32, 32);
            g.clipRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.drawImage(CafeGame.imgCustomerBodies[variant], px, py - ((256 + MathUtil.waveTable[(distance / 8 + 128) & 255]) * 32 / 4000), 33);
            
            g.setClip(px - 32, py - 8 - 32, 64, 32);
            g.clipRect(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.drawImage(CafeGame.imgCustomerBodies[variant], px, py, 33);
            
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        } else {
            g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
            g.drawImage(CafeGame.imgCustomerBodies[variant], px, py, 33);
        }
        int h1 = CafeGame.imgCustomerBodies[variant].getHeight();
        int h2 = CafeGame.imgCustomerMoods[0].getHeight();
        // Index 0..2: 0 below about 514286 energy and 2 from about 1028572, so at least three
        // images are needed.
        g.drawImage(CafeGame.imgCustomerMoods[energy * 7 / 3 / 1200000], px, py - h1 - h2, 17);
        g.drawImage(CafeGame.imgCustomerFaces[face], px, py - h1 - h2, 17);
        // The trail shows below 30% energy and cycles four frames every 200 ms.
        if(energy < 360000) {
            g.drawImage(CafeGame.imgParticleTrail[(CafeGame.elapsedTime / 200) & 3], px, py - h1 - (h2 * 3 / 4) + ((MathUtil.waveTable[((CafeGame.elapsedTime / 16) + heading) & 255] * 32) / 2048), 33);
        }
    }
}
