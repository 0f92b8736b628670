/*
 * Plays stage one in the shared emulator and checks movement, collisions, scoring, lives, stage
 * changes and soft-key states by reading and writing the stage canvas's private fields. Each test
 * begins with play, which waits for state 1, then usually moves the player with place and polls
 * fields instead of sleeping. Heights grow upward: the floor is at 40 and a free jump rises toward
 * 95. The states seen are 1 playing, 2 a lost life, 3 game over, 4 stage clear, 5 the quit prompt,
 * 6 paused, 7 a stage intro, 8 all stages cleared and 0 ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The stages, on the level files' one layout: floor to 1000 and from 1100, a ledge at 300, a
// stair at 700, a block under the ledge, floor items at 500 and 600, an enemy from 850 to 970.
public class StageTest {

    /**
     * Reads an int field of the current stage canvas by reflection.
     */
    private static int field(String name) {
        return (int) Emulator.get(Emulator.stage(), name);
    }

    /**
     * Height alone can also match during a fall, so the falling flag must be clear as well.
     */
    private static void awaitLanded(int y) {
        Emulator.await("a landing at " + y,
                () -> field("playerY") == y && !(boolean) Emulator.get(Emulator.stage(), "falling"));
    }

    @Test
    public void rightMovesPlayerAndCameraAndAJumpLandsBackOnTheFloor() {
        StageCanvas stage = Emulator.play();
        // Key 50 jumps; waiting for a rise above 80 first keeps the landing check from passing on
        // the starting height of 40.
        stage.keyPressed(50);
        Emulator.await("the jump", () -> field("playerY") > 80);
        awaitLanded(40);

        // Key 54 walks right; once past x 200 the camera trails the player by 120, and releasing
        // the key lets velocity decay to 0.
        stage.keyPressed(54);
        Emulator.await("the walk", () -> field("playerX") > 200 && field("cameraX") == field("playerX") - 120);
        stage.keyReleased(54);
        Emulator.await("a stop", () -> field("velocityX") == 0);
    }

    @Test
    public void ledgeStopsAJumpFromBelowAndLedgeAndStairTopsCarryThePlayer() {
        StageCanvas stage = Emulator.play();
        // Under the ledge at 320, the jump is watched until jumpStep is back at 10, the value
        // place sets, with the player on the floor; top keeps the highest y seen.
        Emulator.place(320, 40);
        stage.keyPressed(50);
        int[] top = {0};
        Emulator.await("the jump's end", () -> {
            top[0] = Math.max(top[0], field("playerY"));
            return field("jumpStep") == 10 && field("playerY") == 40;
        });
        // The head stops right under the ledge (y 70); a free jump rises to 95.
        assertEquals(41, top[0]);

        // Dropped from 120, the player lands on the ledge top at 86 and on the stair top at 90.
        Emulator.place(350, 120);
        awaitLanded(86);
        Emulator.place(705, 120);
        awaitLanded(90);

        // Walking right from 650 stops at 685 against the stair's side, and ten more ticks with
        // the key held do not move it.
        Emulator.place(650, 40);
        stage.keyPressed(54);
        Emulator.await("the stair", () -> field("playerX") == 685);
        Emulator.ticks(10);
        assertEquals(685, field("playerX"));
        stage.keyReleased(54);
    }

    @Test
    public void fireballKillsTheEnemyForTenPoints() {
        StageCanvas stage = Emulator.play();
        Emulator.place(800, 40);
        // Facing 0 aims the fireball at the enemy, whose patrol lies right of x 800.
        Emulator.set(stage, "facing", 0);
        int[] enemy = Emulator.array(stage, "enemies")[0];
        // Key 53 is pressed on each poll until the enemy's field at index 5 leaves 0; it reaches
        // -1 when the enemy is gone, and no life is lost.
        Emulator.await("the enemy's death", () -> {
            stage.keyPressed(53);
            return enemy[5] != 0;
        });
        assertEquals(10, field("score"));
        Emulator.await("the enemy gone", () -> enemy[5] == -1);
        assertEquals(3, field("lives"));
    }

    @Test
    public void floorItemsAndTheBumpedBlockScoreOnce() {
        StageCanvas stage = Emulator.play();
        // Walking right from 470 takes the item at 500 for 25 points and the one at 600 for 11
        // more before stopping at the stair.
        Emulator.place(470, 40);
        stage.keyPressed(54);
        Emulator.await("the first item", () -> field("score") == 25);
        Emulator.await("the stair", () -> field("playerX") == 685);
        stage.keyReleased(54);
        assertEquals(36, field("score"));

        // A bump from below sets the block's third field positive without scoring; dropping onto
        // the ledge then takes its content for 25 points and sets that field to -1.
        int[] block = Emulator.array(stage, "items")[0];
        Emulator.place(350, 40);
        stage.keyPressed(50);
        Emulator.await("the bump", () -> block[2] > 0);
        awaitLanded(40);
        assertEquals(36, field("score"));
        Emulator.place(350, 120);
        Emulator.await("the content taken", () -> block[2] == -1);
        assertEquals(61, field("score"));
    }

    @Test
    public void pitAndEnemyEachCostALifeAndRespawnAtTheCheckpoint() {
        StageCanvas stage = Emulator.play();
        // The pit between 1000 and 1100 shows message 0 in state 2, costs a life and respawns at
        // the checkpoint; the enemy's touch, seen once attackTimer leaves the -1 that place set,
        // does the same.
        int checkpointX = field("checkpointX");
        Emulator.place(1030, 40);
        Emulator.await("Oh!", () -> stage.gameState == 2 && field("messageId") == 0);
        Emulator.await("the respawn", () -> stage.gameState == 1);
        assertEquals(2, field("lives"));
        assertEquals(checkpointX, field("playerX"));
        assertEquals(field("checkpointY"), field("playerY"));

        Emulator.place(910, 40);
        Emulator.await("the enemy's touch", () -> field("attackTimer") >= 0);
        Emulator.await("Oh!", () -> stage.gameState == 2);
        Emulator.await("the respawn", () -> stage.gameState == 1);
        assertEquals(1, field("lives"));
        assertEquals(checkpointX, field("playerX"));
    }

    @Test
    public void losingTheLastLifeEndsTheGameSavesAndShowsTheMenu() {
        StageCanvas stage = Emulator.play();
        GameCanvas menu = Emulator.menu();
        // With one life and 77 points the pit ends the game with message 1 in state 3, returns to
        // the menu and saves 77 over the zeroed best score.
        menu.bestScore = 0;
        Emulator.set(stage, "lives", 1);
        Emulator.set(stage, "score", 77);
        Emulator.place(1030, 40);
        Emulator.await("Game Over!", () -> stage.gameState == 3 && field("messageId") == 1);
        Emulator.await("the menu", () -> gameMidlet.display.getCurrent() == menu);
        assertEquals(0, stage.gameState);
        assertEquals(77, menu.bestScore);
    }

    @Test
    public void stageEndClearsToTheNextStageAndTheTenthClearsTheGame() {
        StageCanvas stage = Emulator.play();
        // Reaching 2300 clears the stage; stage two loads fresh items and a new background, and
        // the player restarts at x 10.
        Object items = Emulator.get(stage, "items");
        Object background = Emulator.get(stage, "backgroundImage");
        Emulator.place(2300, 40);
        Emulator.await("Stage Clear!", () -> stage.gameState == 4 && field("messageId") == 2);
        Emulator.await("Stage 2", () -> stage.gameState == 7);
        assertEquals(1, field("stageIndex"));
        assertEquals(10, field("playerX"));
        assertNotSame(items, Emulator.get(stage, "items"));
        assertNotSame(background, Emulator.get(stage, "backgroundImage"));
        Emulator.await("play", () -> stage.gameState == 1);

        // With stageIndex forced to 9 the next clear is the tenth, which shows message 5 in state
        // 8 and records maxStage 9.
        Emulator.set(stage, "stageIndex", 9);
        Emulator.place(5000, 40);
        Emulator.await("Games Clearance!!", () -> stage.gameState == 8 && field("messageId") == 5);
        Emulator.await("the menu", () -> gameMidlet.display.getCurrent() == Emulator.menu());
        assertEquals(0, stage.gameState);
        assertEquals(9, Emulator.menu().maxStage);
    }

    @Test
    public void softKeysPauseAndQuitAndHidingPauses() {
        StageCanvas stage = Emulator.play();
        // -6 toggles the pause, state 6, and -7 the quit prompt, state 5.
        stage.keyPressed(-6);
        assertEquals(6, stage.gameState);
        stage.keyPressed(-6);
        assertEquals(1, stage.gameState);
        stage.keyPressed(-7);
        assertEquals(5, stage.gameState);
        stage.keyPressed(-7);
        assertEquals(1, stage.gameState);

        Emulator.menu().bestScore = 0;
        Emulator.set(stage, "score", 300);
        // -6 on the quit prompt ends the game in state 0 and saves the 300 points as the best
        // score.
        stage.keyPressed(-7);
        stage.keyPressed(-6);
        assertEquals(0, stage.gameState);
        assertEquals(300, Emulator.menu().bestScore);
        Emulator.settle();
        assertEquals(Emulator.menu(), gameMidlet.display.getCurrent());

        // Hiding a game in play by showing the menu pauses it.
        Emulator.play();
        gameMidlet.display.setCurrent(Emulator.menu());
        Emulator.settle();
        assertEquals(6, stage.gameState);

        // Hiding a paused game or the quit prompt leaves it waiting for the player.
        gameMidlet.display.setCurrent(stage);
        Emulator.settle();
        gameMidlet.display.setCurrent(Emulator.menu());
        Emulator.settle();
        assertEquals(6, stage.gameState);
        gameMidlet.display.setCurrent(stage);
        Emulator.settle();
        // On the quit prompt, hiding keeps state 5 and saves nothing, so the best score stays 0.
        stage.keyPressed(-7);
        Emulator.menu().bestScore = 0;
        Emulator.set(stage, "score", 300);
        gameMidlet.display.setCurrent(Emulator.menu());
        Emulator.settle();
        assertEquals(5, stage.gameState);
        assertEquals(0, Emulator.menu().bestScore);
    }

    @Test
    public void levelReaderKeepsTheFifthFieldOfTypeZeroItemsOnly() {
        // Only type-zero items keep their fifth field, so the block at 340 has five fields and the
        // floor items four; the enemy's fields at 2, 3 and 7 hold 850, 120 and 3.
        StageCanvas stage = Emulator.play();
        int[][] items = Emulator.array(stage, "items");
        assertEquals("[340, 70, 0, 0, 3]", java.util.Arrays.toString(items[0]));
        assertEquals("[500, 40, 0, 3]", java.util.Arrays.toString(items[1]));
        assertEquals("[600, 40, 0, 1]", java.util.Arrays.toString(items[2]));
        int[] enemy = Emulator.array(stage, "enemies")[0];
        assertEquals(850, enemy[2]);
        assertEquals(120, enemy[3]);
        assertEquals(3, enemy[7]);
    }

    @Test
    public void speedRisesToSixAndDecaysToRest() {
        // Holding right from 1200 raises velocityX to 6 and no higher, with x 1400 ending the
        // wait; after release the speed falls steadily to 0 without going negative, and holding
        // left reaches -6 the same way.
        StageCanvas stage = Emulator.play();
        Emulator.place(1200, 40);
        stage.keyPressed(54);
        int[] top = {0};
        Emulator.await("top speed", () -> {
            top[0] = Math.max(top[0], field("velocityX"));
            return top[0] > 6 || field("playerX") > 1400;
        });
        assertEquals(6, top[0]);
        stage.keyReleased(54);
        int[] last = {6};
        Emulator.await("rest", () -> {
            int speed = field("velocityX");
            assertTrue(speed <= last[0] && speed >= 0);
            last[0] = speed;
            return speed == 0;
        });
        stage.keyPressed(52);
        Emulator.await("left at top speed", () -> field("velocityX") == -6);
        stage.keyReleased(52);
        Emulator.await("rest", () -> field("velocityX") == 0);
    }

    @Test
    public void enemyPatrolsWithinItsBounds() {
        // With the player at 1200, out of reach, the enemy's x at index 0 spans exactly 850 to 970
        // over 170 ticks.
        StageCanvas stage = Emulator.play();
        Emulator.place(1200, 40);
        int[] enemy = Emulator.array(stage, "enemies")[0];
        int[] seen = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        int end = field("tick") + 170;
        Emulator.await("a whole patrol", () -> {
            seen[0] = Math.min(seen[0], enemy[0]);
            seen[1] = Math.max(seen[1], enemy[0]);
            return field("tick") >= end;
        });
        assertEquals(850, seen[0]);
        assertEquals(970, seen[1]);
    }
}
