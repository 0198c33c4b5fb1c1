package data;

// Names and short texts: pilots, mechs, weapons and items, pilot attributes and ending messages.
public final class Texts
{
    // Indexed by unit kind: 0 is the player's call sign (six spaces until it is entered), 1-8 the
    // squad's pilots, 9 the enemy rank and file, 10-14 enemy commanders, 15 the fixed bomb.
    public static final String[] pilotNames = {
        "      ",
        "Eugene",
        "Mira",
        "Tobin",
        "Kessa",
        "Ivo",
        "Lyle",
        "Nadia",
        "Brant",
        "Raider",
        "Garrick",
        "Sorel",
        "Hask",
        "Varga",
        "Morrow",
        "Dynamiter"
    };

    // Mech models, indexed by a unit's class (its sprite set).
    public static final String[] warriorNames = {
        "Trooper",
        "Bulwark",
        "Lancer",
        "Vanguard",
        "Ranger",
        "Falcon",
        "Swift",
        "Titan",
        "Overlord",
        "Warden",
        "Bomb Rig"
    };

    // Action ids: 0-16 weapons, 17 repair, 18 restock, 19 support, 20-23 items, 24-26 part
    // upgrades, 27 guard, 28 no counterattack, 29 joint attack with the leader.
    public static final String[] weaponNames = {
        "Vulcan",
        "Rifle",
        "Cannon",
        "Blade",
        "Shotgun",
        "Missile",
        "Howitzer",
        "Bazooka",
        "Grenade",
        "Heat Axe",
        "Prototype",
        "Gatling",
        "Flak Gun",
        "Burst Gun",
        "Railgun",
        "Drill",
        "Claw",
        "Repair Kit",
        "Ammo Pack",
        "Scanner",
        "Booster",
        "Thruster",
        "Stabilizer",
        "Generator",
        "Head Part",
        "Arm Part",
        "Leg Part",
        "Guard",
        "No Counter",
        "Team Attack"
    };

    // The closing words of the pilot closest to the leader, indexed by kind - 1.
    public static final String[] endingTexts = {
        "We did it. Lead on, and I will follow.",
        "Quiet skies at last. I will keep watch.",
        "No more wounds to patch. Thank you.",
        "Not one hit on me. Fly with me again?",
        "I found a squad worth fighting for.",
        "You gave me back my life. Thank you.",
        "The town is safe. Come and visit us.",
        "Plenty of scrap left. Need a partner?"
    };

    // Each pilot's trait, indexed by kind; the leader (0) has none.
    public static final String[] attributeNames = {
        "",
        "Allies near him Acc +10",
        "Max range +1",
        "Repairs +20%",
        "Enemy Acc -15",
        "Counters first",
        "Close attack +20%",
        "Ranged attack +20%",
        "SP +30%"
    };
}
