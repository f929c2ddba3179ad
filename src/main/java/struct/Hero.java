package struct;

import engine.Item;

/**
 * The trade session with another player. Offer entries pack a bag index in the low byte and a
 * count in the next byte; 65535 marks an empty entry.
 */
public final class Hero {

    public String partnerName;
    /**
     * The four own offer entries.
     */
    public int[] ownOffer;
    /**
     * The four items the partner offers.
     */
    public Item[] partnerItems;
    public byte bagCursor = 0;
    public byte offerCursor = 0;
    public byte partnerCursor = 0;
    /**
     * 1 while open, 2 once confirmed; 0 after a reset that forgets the partner.
     */
    public int ownStatus = 0;
    public int partnerStatus = 0;
    public int ownMoney = 0;
    public int partnerMoney = 0;
    public int confirmed = 0;
    public int partnerGold = 0;
    public int partnerCoins = 0;

    /**
     * Default constructor.
     */
    public Hero() {
        ownOffer = new int[4];
        partnerItems = new Item[4];
        for (int i = 0; i < 4; i++) {
            ownOffer[i] = 65535;
            partnerItems[i] = new Item();
        }
    }
}
