/**
 * A floating number popup over a battle unit: damage, healing or a miss. Battle creates one
 * per hit, moves it in drawScene and drops it when age reaches 8. x moves speed * cos(angle) per
 * tick; y rises by speed * sin(angle) + 2.5 per tick and falls by age squared / 2.
 */
public class NumberPopup {
    public int x;
    public int y;
    public double angle;
    public int speed;
    /** Set on a critical hit: a banner is drawn above the number. */
    public boolean mirrored;
    /** 0 draws damage digits (bannerImages[4]), 1 heal digits (bannerImages[6]). */
    public int kind;
    /** The number shown; -1 draws the miss image instead. */
    public int value;
    /** Ticks drawn so far. */
    public int age;
}
