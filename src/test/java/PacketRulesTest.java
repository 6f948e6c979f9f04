/*
 * Checks the network layer's rules by sending requests on one ServerSyncTask opened from the
 * splash screen and reading its result, packetType, status and SessionState. The tests share that
 * open connection and the session. The last test also seeds other players through NetRun.peer.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The network layer's rules, on one connection to the stand-in: framing, reply types, the status byte, the records. */
public class PacketRulesTest {
	/**
	 * Opened once for the class; if open fails, every test in the class fails.
	 */
	static ServerSyncTask task;

	@BeforeClass
	public static void start() throws Exception {
		GameRun.start(true);
		GameRun.waitFor("the sound question", () -> ((SplashScreen) GameRun.top()).soundPrompt);
		task = new ServerSyncTask(GameRun.top(), 0, 0);
		assertTrue(task.open());
	}

	@Test
	public void replyTypeMustBeRequestPlusOne() {
		task.sendRequest(200);
		assertTrue(task.waitReply(200));
		assertEquals(201, task.packetType);
		task.sendRequest(148);
		// The reply 149 does not match the awaited 142, so waitReply fails and leaves
		// resources.state at 5.
		assertFalse("149 answers no 142", task.waitReply(142));
		assertEquals(5, GameCanvas3.resources.state);
	}

	@Test
	public void zeroStatusFailsUnlessItIsANegativeAnswer() {
		// With zoneId 0, a zero status fails and sets state 6; the same zero status on 132 with
		// zoneId 10 counts as a negative answer and returns true.
		task.zoneId = 0;
		task.sendRequest(152); // charm charge of nothing
		assertFalse(task.waitReply(152));
		assertEquals(6, GameCanvas3.resources.state);
		task.zoneId = 10;
		task.sendRequest(132); // unpaid
		assertTrue(task.waitReply(132));
	}

	@Test
	public void saveReplyIsReadBackIntoSessionState() {
		SessionState s = GameCanvas3.levelData;
		// These values are set before saving with 142, so the server's record holds them.
		s.mode = 1 << 2;
		s.playSeconds[2] = 257; // its last byte is 1, as an owned stage 6's trailing flag would be
		s.highScores[3][0] = 900;
		task.sendRequest(100);
		assertTrue(task.waitReply(100));
		assertEquals("a new player registers", 1, ServerSyncTask.phase);
		GameCanvas3.resources.text = "Mimi";
		task.sendRequest(122);
		assertTrue(task.waitReply(122));
		s.playerFlags = 1;
		task.sendRequest(142);
		assertTrue(task.waitReply(142));
		// All local values are cleared, so anything that comes back must come from the server's
		// record.
		s.mode = s.playerFlags = 0;
		s.playSeconds[2] = s.highScores[3][0] = 0;
		s.playerNick = "";
		task.sendRequest(100); // nothing played on this phone: the server's record comes back
		assertTrue(task.waitReply(100));
		assertEquals(0, ServerSyncTask.phase);
		assertEquals("Mimi", s.playerNick);
		assertEquals(1, s.playerFlags & 7);
		// Only bit 2 comes back, although the low byte of playSeconds[2] is 1.
		assertEquals("stage 6 is not owned", 1 << 2, s.mode);
		assertEquals(257, s.playSeconds[2]);
		assertEquals(900, s.highScores[3][0]);
	}

	@Test
	public void profileBodyFollowsTheLoverBlock() throws Exception {
		NetRun.player("01900000001", "Pal");
		NetRun.player("01900000002", "Kit");
		// Pal applies to Kit and Kit accepts, which makes the pair that the profile reports.
		NetRun.peer("01900000001", 118, "01900000002", "Cats");
		NetRun.peer("01900000002", 114, "01900000001");
		NetRun.peer("01900000001", 140, (byte) 2, "hi".getBytes());
		// nickname selects whose profile request 108 fetches, here Pal's.
		ServerSyncTask.nickname = "01900000001";
		task.sendRequest(108);
		assertTrue(task.waitReply(108));
		PacketReader r = ServerSyncTask.storedReply;
		assertEquals("Pal", new String(r.text));
		// A partnerFlag of 1 with the lover name, then the one-liner, shows the body is read after
		// the lover block.
		assertEquals(1, r.partnerFlag);
		assertEquals("Cats", new String(r.subText));
		assertEquals("hi", new String(r.oneLiner));
	}
}
