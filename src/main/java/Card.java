/*
 * Card models one station on the playfield and decides what happens when the player acts on it.
 * tryAct routes by identity: a card held in CafeGame.counters takes orders and receives held
 * items, trashStation discards surplus items, refillStation runs a charge-and-pickup cycle, and
 * any other card dispenses its type into CafeGame.handA or handB. Timed cards (duration > 0) move
 * through idle, cooling and ready, and update counts delay down and grants a charge when it runs
 * out. The shared state lives in CafeGame statics: the two hands, customerOrders, customerStacks,
 * queues and the tallies. serialize and deserialize pack a card into a fixed 18-int layout for
 * saving.
 */
import javax.microedition.lcdui.Image;

// An interactive element on the playfield: a counter, an ingredient source or a special item
public final class Card {

    // Maps product type IDs to spriteX slot indices (CafeGame static layout)
    public static final int[] typeSlot = new int[]{0, 0, 6, 9, 11, 0, 0, 0, 0, 0, 0, 4, 7, 10};
    // Which way the barista faces at each station (CafeGame.facing)
    public static final int[] stationFacing = new int[]{0, 0, 0, 0, 2, 0, 3, 2, 1, 3, 2, 3};
    public static Image[] sprites = new Image[12];
    // Alternate version of each card sprite
    public static Image[] highlightSprites = new Image[12];
    /**
     * state is 0 idle, 1 cooling down while delay counts, 2 ready. duration is the cooldown length
     * in ms, since delay is set from it.
     */
    public int state;
    /**
     * Type 0 takes the dispenser path in tryAct whatever its duration, and update never grants it
     * a charge.
     */
    public int type;
    public int duration;
    /**
     * reset and the matching-hands case in tryAct restore charges to this value, while update adds
     * only one charge.
     */
    public int maxCharges;
    public int charges;          // how many uses remain before recharge
    public int delay;       // cooldown countdown in ms until ready again
    public int useTime;    // value given to CafeGame.actionTimer on a use
    public int altUseTime;       // value given to CafeGame.actionTimer on a dispense while duration is non-zero
    public int targetX = 0;
    public int targetY = 0;
    public int[] loaded;     // current order recipe loaded onto this card
    public int[] slots;   // items placed so far for the loaded order
    public int accumulator;         // sub-tick accumulator for ambient particle effects
    public static int baseUseTime = 200;

    // Called before saving - turns the object into a simple array
    public final int[] serialize() {
        // Layout: 0-7 hold the scalar fields, 8 holds loaded's length and 9-11 its first three
        // entries, 12 holds slots' length and 13-15 its entries, and 16-17 hold the target. A null
        // array is stored as length 0, entries past the third are not kept, and unused positions
        // stay 0.
        int[] data = new int[18];
        data[0] = state;
        data[1] = delay;
        data[2] = useTime;
        data[3] = altUseTime;
        data[4] = type;
        data[5] = duration;
        data[6] = charges;
        data[7] = maxCharges;

        // Save the loaded array
        if (loaded == null) {
            data[8] = 0;
        } else {
            data[8] = loaded.length;
            if (loaded.length > 0) data[9] = loaded[0];
            if (loaded.length > 1) data[10] = loaded[1];
            if (loaded.length > 2) data[11] = loaded[2];
        }

        // Save the slots array
        if (slots == null) {
            data[12] = 0;
        } else {
            data[12] = slots.length;
            if (slots.length > 0) data[13] = slots[0];
            if (slots.length > 1) data[14] = slots[1];
            if (slots.length > 2) data[15] = slots[2];
        }

        data[16] = targetX;
        data[17] = targetY;
        
        return data;
    }

    // Called when loading - rebuilds the object from the saved array
    public final void deserialize(int[] data) {
        // Expects serialize's 18-entry layout; a stored length of 0 restores null.
        if (data == null) return;
        state = data[0];
        delay = data[1];
        useTime = data[2];
        altUseTime = data[3];
        type = data[4];
        duration = data[5];
        charges = data[6];
        maxCharges = data[7];

        // Rebuild loaded
        int loadedSize = data[8];
        if (loadedSize == 0) {
            loaded = null;
        } else {
            // A new array is built here, so it is not the same object as any
            // CafeGame.customerOrders entry, which tryAct and placeHeldItems compare by reference.
            loaded = new int[loadedSize];
            if (loadedSize > 0) loaded[0] = data[9];
            if (loadedSize > 1) loaded[1] = data[10];
            if (loadedSize > 2) loaded[2] = data[11];
        }

        // Rebuild slots
        int slotsSize = data[12];
        if (slotsSize == 0) {
            slots = null;
        } else {
            slots = new int[slotsSize];
            if (slotsSize > 0) slots[0] = data[13];
            if (slotsSize > 1) slots[1] = data[14];
            if (slotsSize > 2) slots[2] = data[15];
        }

        targetX = data[16];
        targetY = data[17];
    }

    public Card() {
    }

    // Full constructor; reset() runs before the fields are assigned
    public Card(int typeId, int durationValue, int maxChargesValue, int useTimeValue, int altUseTimeValue,
                int targetXValue, int targetYValue) {
        // reset runs while duration is still 0, so every card built here starts ready (state 2).
        // Charges then come from maxChargesValue.
        reset();
        type = typeId;
        duration = durationValue;
        charges = maxChargesValue;
        maxCharges = maxChargesValue;
        useTime = useTimeValue;
        altUseTime = altUseTimeValue;
        targetX = targetXValue;
        targetY = targetYValue;
    }

    // Reset card to its idle/ready state
    public final void reset() {
        // Untimed cards (duration 0) are ready at once; timed ones wait idle until tryAct starts a
        // cooldown.
        state = 0;
        if(duration == 0) { 
            state = 2;
        }
        delay = 0;
        charges = maxCharges;
    }

    // Main interaction entry point.
    // Checks each phase in priority order and returns false if the action is blocked.
    public final boolean tryAct(int tag) {
        // slot first indexes the counters and is later reused as a running demand count.
        int slot;
        for(slot = 0; slot < 3; slot++) {
            if(CafeGame.counters[slot] != null && this == CafeGame.counters[slot]) {
                if(CafeGame.queues[slot].size() == 0) {
                    return true;
                }
                Unit front = (Unit)CafeGame.queues[slot].firstElement();
                // A served customer stays at the front until it is removed; the action succeeds
                // only if nobody waits behind it.
                if(front.served) {
                    if(CafeGame.queues[slot].size() <= 1) {
                        return true;
                    }
                    return false;
                }
                // The result is ignored; placeOrder posts into customerOrders only once the
                // customer has arrived and is in state 1.
                front.placeOrder();
                // The first interaction after an order is posted loads it; later ones place held
                // items.
                if(CafeGame.customerOrders[slot] != null && loaded == null) {
                    loaded = CafeGame.customerOrders[slot];
                    if(slots == null) {
                        slots = new int[loaded.length];
                    }
                    for(int j = 0; j < 3; j++) {
                        // Points the customerStacks entry of the counter whose order is this same
                        // array (reference compare) at these slots. dropUnneededItems and the
                        // refill count read it there.
                        if(loaded == CafeGame.customerOrders[j]) {
                            CafeGame.customerStacks[j] = slots;
                            break;
                        }
                    }
                    return true;
                } else {
                    // Also reached when no order is posted, and then returns false because loaded
                    // is null.
                    return placeHeldItems();
                }
            }
        }
        if(this == CafeGame.trashStation) {
            dropUnneededItems();
            return true;
        } else if(this == CafeGame.refillStation) {
            return useRefillStation(tag);
        } else if(this.type == 0 || duration <= 0 || charges != 0) {

            if(state == 2 && charges > 0 && (CafeGame.handA == 0 || CafeGame.handB == 0)) {
                // Hand A is filled before hand B.
                if(CafeGame.handA == 0) {
                    CafeGame.handA = this.type;
                } else {
                    CafeGame.handB = this.type;
                }
                charges--;
                // Timed cards drop back to idle after each dispense.
                if(duration > 0) {
                    state = 0;
                }
                CafeGame.actionTimer = duration == 0 ? useTime : altUseTime;
                return true;
            } else if(state == 2) {
                // Both hands holding item ID this.type + 10 (for example 11 in each hand for type
                // 1) restores charges and empties the hands.
                if(CafeGame.handA == this.type + 10 && CafeGame.handB == this.type + 10) {
                    charges = maxCharges;
                    CafeGame.handB = 0;
                    CafeGame.handA = 0;
                }
                return true;
            } else {
                return false;
            }
        } else if(state == 1) {
            return false;
        } else {
            // Demand is ordered count minus placed count over the three counters, less copies
            // already in hand. Example: orders [2,2] and [2], one 2 placed, and handA holding 2
            // gives 3 - 1 - 1 = 1, so brewing starts.
            slot = 0;
            for(int j = 0; j < 3; j++) {
                slot = (slot + countMatchesOf(CafeGame.customerOrders[j], this.type)) - countMatches(CafeGame.customerStacks[j], this.type);
            }
            if(CafeGame.handA == this.type) {
                slot--;
            }
            if(CafeGame.handB == this.type) {
                slot--;
            }
            // With no outstanding demand the action succeeds without brewing.
            if(slot <= 0) {
                return true;
            } else {
                CafeGame.actionTimer = useTime;
                // update sets the card ready and adds one charge when this delay runs out.
                delay = duration;
                state = 1;
                return true;
            }
        }
    }

    private boolean useRefillStation(int type) {
        // When empty and not cooling, the station adopts the tag passed to tryAct as its type and
        // starts a cooldown.
        if(state != 1 && charges == 0) {
            this.type = type;
            delay = duration;
            state = 1;
            return true;
        }
        // A pickup needs both hands empty and fills both with the same ID.
        if(charges != 0 && CafeGame.handA == 0 && CafeGame.handB == 0) {
            CafeGame.handA = this.type;
            CafeGame.handB = this.type;
            charges--;
            state = 0;
            // Only IDs 21 to 23 are tallied.
            if(this.type == 21) {
                CafeGame.refillTally[0]++;
            } else if(this.type == 22) {
                CafeGame.refillTally[1]++;
            } else if(this.type == 23) {
                CafeGame.refillTally[2]++;
            }
            CafeGame.facing = 1;
            return true;
        }
        // With a charge but a busy hand, queued actions are cleared and a refill is flagged as
        // pending.
        if(charges != 0 && (CafeGame.handA != 0 || CafeGame.handB != 0)) {
            CafeGame.clearActions();
            CafeGame.refillPending = true;
            return true;
        }
        // Reached while cooling with no charge.
        return false;
    }

    private static void dropUnneededItems() {
        int i;
        if(CafeGame.handA == 0 && CafeGame.handB == 0) {
            return;
        }
        // IDs of 21 and up in hand A, the refill contents, are kept.
        if(CafeGame.handA >= 21) {
            return;
        }
        int neededB = 0;
        int neededA = 0;
        for(i = 0; i < 3; i++) {
            neededB += countMatchesOf(CafeGame.customerOrders[i], CafeGame.handB);
            neededB -= countMatches(CafeGame.customerStacks[i], CafeGame.handB);
            neededA += countMatchesOf(CafeGame.customerOrders[i], CafeGame.handA);
            neededA -= countMatches(CafeGame.customerStacks[i], CafeGame.handA);
        }
        // When both hands hold the same ID, one copy is counted against the demand the other
        // covers. Example: one 3 ordered and none placed, with 3 in both hands, gives neededA 0
        // and neededB 1, so only hand A is emptied.
        if(CafeGame.handA == CafeGame.handB) {
            neededA--;
        }
        if(neededA <= 0 && CafeGame.handA != 0) {
            CafeGame.handA = 0;
            // unusedCounter counts each discarded item.
            CafeGame.unusedCounter++;
        }
        if(neededB <= 0 && CafeGame.handB != 0) {
            CafeGame.handB = 0;
            CafeGame.unusedCounter++;
        }
    }

    private boolean placeHeldItems() {
        if(loaded == null) {
            return false;
        }
        // Hand A is tried before hand B; each hand whose item is placed is emptied and tallied,
        // with cakes 11-13 and drinks 2-4.
        int item = CafeGame.handA;
        if(item != 0 && tryPlace(item)) {
            if(item == 11) {
                CafeGame.cakeTally[0]++;
            } else if(item == 12) {
                CafeGame.cakeTally[1]++;
            } else if(item == 13) {
                CafeGame.cakeTally[2]++;
            } else if(item == 2) {
                CafeGame.drinkTally[0]++;
            } else if(item == 3) {
                CafeGame.drinkTally[1]++;
            } else if(item == 4) {
                CafeGame.drinkTally[2]++;
            }
            CafeGame.handA = 0;
        }
        item = CafeGame.handB;
        if(item != 0 && tryPlace(item)) {
            CafeGame.handB = 0;
            if(item == 11) {
                CafeGame.cakeTally[0]++;
            } else if(item == 12) {
                CafeGame.cakeTally[1]++;
            } else if(item == 13) {
                CafeGame.cakeTally[2]++;
            } else if(item == 2) {
                CafeGame.drinkTally[0]++;
            } else if(item == 3) {
                CafeGame.drinkTally[1]++;
            } else if(item == 4) {
                CafeGame.drinkTally[2]++;
            }
        }
        // tryPlace fills the first 0 slot and item IDs are non-zero, so a non-zero last slot means
        // every ordered item is placed. slots is allocated together with loaded in tryAct.
        if(slots[slots.length - 1] != 0) {
            for(int j = 0; j < 3; j++) {
                if(CafeGame.counters[j] != null && this == CafeGame.counters[j]) {
                    Unit cust = (Unit)CafeGame.queues[j].firstElement();
                    // Only a front customer whose order is the very array loaded here gets served.
                    if(cust.order == loaded) {
                        cust.serve();
                        CafeGame.bubbleEffects.spawn(1, 40, 140, 2000, 2000, 0, 0, 0, 0, 2000, 500, 0, 0, 0);
                        CafeGame.bubbleEffects.spawn(3, cust.screenX, cust.screenY, 20000, 20000, 0, 0, 0, 0, 2000, 500, 1, 0, 0);
                    }
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Places an ID only while slots holds fewer copies than loaded asks for, into the first 0
     * entry. Example: with loaded [2,11] and slots [2,0], placing 2 returns false (1 needed, 1
     * held), while placing 11 gives [2,11].
     */
    private boolean tryPlace(int i) {
        int needed;
        if((needed = countMatchesOf(loaded, i)) > 0) {
            int have = countMatches(slots, i);
            if(have < needed) {
                for(int j = 0; j < slots.length; j++) {
                    if(slots[j] == 0) {
                        slots[j] = i;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Same count as countMatches; a null array counts 0.
     */
    private static int countMatchesOf(int[] arr, int id) {
        int c = 0;
        if(arr == null) {
            return 0;
        }
        for(int k = 0; k < arr.length; k++) {
            if(arr[k] == id) {
                c++;
            }
        }
        return c;
    }

    public static int countMatches(int[] arr, int id) {
        int c = 0;
        if(arr == null) {
            return 0;
        }
        for(int k = 0; k < arr.length; k++) {
            if(arr[k] == id) {
                c++;
            }
        }
        return c;
    }

    public final void update(long deltaT) {
        // Ambient particles show for drink cards 2-4 while they are ready with exactly one charge.
        if(state == 2 && charges == 1 && (type == 2 || type == 3 || type == 4)) {
            accumulator = (int)(accumulator + deltaT);
            if(accumulator > 100) {
                // Subtracting 100 keeps the remainder, so 130 ms spawns once and carries 30 ms
                // over.
                accumulator -= 100;
                // The position comes from the CafeGame sprite slot given by typeSlot (2 to 6, 3 to
                // 9, 4 to 11), shifted 28 left and 16 up, plus 5 for types 3 and 4.
                int slot = typeSlot[type];
                int particleX = CafeGame.spriteX[slot];
                int particleY = CafeGame.spriteY[slot];
                particleX -= 28;
                particleY -= 16;
                if(type != 2) {
                    particleX += 5;
                }
                CafeGame.confettiEffects.spawn(1, particleX, particleY, 1000, 1000, -1500, -3000, 500, 500, 1000, 400, -50, 20, slot * 20);
            }
        } else if(this == CafeGame.refillStation && charges == 1) {
            accumulator = (int)(accumulator + deltaT);
            if(accumulator > 100) {
                accumulator -= 100;
                int particleX = CafeGame.spriteX[5];
                int particleY = CafeGame.spriteY[5];
                particleY = particleY + 28;
                CafeGame.confettiEffects.spawn(3, particleX, particleY + 10, 14000, 1000, -1500, -3000, 500, 500, 800, 200, -50, 20, 1);
            }
        }
        if(delay > 0) {
            // Example: delay 30 with deltaT 50 reaches -20, is clamped to 0, and the card becomes
            // ready.
            delay = (int)(delay - deltaT);
            if(delay <= 0) {
                delay = 0;
                state = 2;
                // Only a non-zero type with no charge gains a single charge; cards that still hold
                // charges just become ready.
                if(type == 0 || charges != 0) {
                    return;
                }
                charges++;
                return;
            }
        }
    }
}
