package data;

// Campaign texts: instruction pages, stage briefings, stage-map texts and scene pages.
public final class GameData
{
    // The 7 pages of INSTRUCTIONS (wrapped at 180 px).
    public static final String[] instructionPages = {
        "GOAL\nLead your squad of mech-warriors through 8 stages. Each stage has its own objectives. If your own mech-warrior is defeated, the stage is lost.",
        "CONTROLS\nArrows or 2/4/6/8: move.\n5 or FIRE: select.\n0: cancel, or unit info.\n1/3: previous/next unit.\nLeft soft key: pause.\nFIRE on an empty cell: system menu.",
        "MOVE\nSelect a unit to see how far it can go. Moving costs AP. After moving, choose STATUS, ATTACK or WAIT. Cancel puts the unit back.",
        "ATTACK\nPick a weapon and a target in range. Each weapon shows its range (Dis), power (Atk), AP cost and ammo. Check the hit chance before you confirm.",
        "DEFEND\nWhen the enemy attacks, pick a weapon to counter with, or Guard to halve the damage. Some weapons cannot counter.",
        "PARADE\nBetween stages: STATUS shows your squad, UPGRADE buys parts and weapons with SP, READY picks who goes into the next stage.",
        "SP AND TRUST\nDefeated enemies and stage bonuses give SP. Pilots who fight well trust your mech-warrior more; with enough trust they can join it in a Team Attack."
    };

    // First line of each stage's objectives.
    public static final String[] stageTitles = {
        "Mining Town",
        "A Reluctant Foe",
        "Canyon Pass",
        "Harbor Depots",
        "Breakout",
        "The Bridge",
        "Fortress Gate",
        "The Dynamiter"
    };

    // Objectives text after the loss rule (wrapped at 150 px).
    public static final String[] stageBodies = {
        "Win: Defeat Garrick or all enemies.\nBonus: defeat all enemies.",
        "Win: Defeat Sorel or all enemies. Move your mech-warrior next to Lyle to talk him out of the fight. Do not destroy Lyle.\nBonus: Lyle keeps full HP.",
        "Win: Defeat Hask or all enemies.\nBonus: win within 12 turns.",
        "Win: Defeat Varga or all enemies.\nBonus: destroy every depot on the map.",
        "Win: Get every mech past the east edge of the map.\nBonus: defeat all enemies within 16 turns.",
        "Win: Defeat all enemies or hold out for 12 turns. Eugene must survive.\nBonus: defeat all enemies within 12 turns.",
        "Win: Defeat Morrow or all enemies.\nBonus: lose no mech.",
        "Win: Destroy the Ultimate Dynamiter and Morrow. It explodes 6 turns after its timer starts."
    };

    // Text beside the portrait on the stage map (wrapped at 105 px, 3 lines shown).
    public static final String[] stageMapTexts = {
        "Raiders hold the mining town. Free it and meet Nadia, a sharpshooter.",
        "Lyle fights for the Syndicate against his will. Reach him and talk.",
        "Hask blocks the canyon pass. Ivo waits on the other side.",
        "Varga guards the harbor depots. Brant knows a way in.",
        "The Syndicate closes in. Break out to the east.",
        "Eugene holds the bridge. Keep him alive until help comes.",
        "The fortress gate. Morrow leads its defense.",
        "Morrow has armed the Ultimate Dynamiter. Stop it before it explodes."
    };

    // Scene pages, [scene][page]; the speaker of each page is BattleScreen.pageSpeakers[scene][page].
    public static final String[][] scenes = {
        { "Squad, stay sharp. We move out on my signal." },
        { "You are right. I never wanted this fight. I am pulling out. Find me when it is over." },
        { "Thanks for freeing the town. My rifle is yours. Count me in." },
        { "The Syndicate held my family. They are free now, and so am I. I will fight with you." },
        { "You broke through the pass. I have waited for a squad like yours. Let me join." },
        { "Nice work at the harbor. I know where the scrap is. Take me along and SP will never run short." },
        { "My mech is finished... Everyone, fall back!" },
        { "Why... I never wanted to fight you..." },
        { "I cannot hold any longer. The bridge is lost..." },
        { "Too late! The Dynamiter has gone off. Everyone, get out!" }
    };
}
