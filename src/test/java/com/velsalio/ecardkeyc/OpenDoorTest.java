/*
 * Tests opening the door by sound. A tap on the door image makes the app play a command, and the
 * speaker listener turns each AudioTrack write into samples for the DoorLock. The lock's answer is
 * queued in air, and the recorder source hands it to the app's mic. Each test must set lock before
 * tapping, because the listener reads that field on every write.
 */
package com.velsalio.ecardkeyc;

import static com.velsalio.ecardkeyc.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Vibrator;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

import lock.DoorLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** A tap plays the command to the lock stand-in; the mic hears its answer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OpenDoorTest.ShadowSpeaker.class)
public class OpenDoorTest {

	/** The host's AudioTrack shadow takes bytes: 16-bit samples are handed on as such. */
	@Implements(AudioTrack.class)
	public static class ShadowSpeaker extends ShadowAudioTrack {
		/**
		 * Packs the samples little-endian and passes them to the byte write, so short writes take
		 * the same path as byte writes. The returned byte count is halved back to samples: 882
		 * samples go out as 1764 bytes, and 1764 comes back as 882.
		 */
		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			ByteBuffer bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(data, offset, size);
			return native_write_byte(bytes.array(), 0, size * 2, AudioFormat.ENCODING_PCM_16BIT, blocking) / 2;
		}
	}

	private DoorLock lock;
	/**
	 * Counts writes, not whole commands, so a command split over several writes adds several.
	 */
	private final AtomicInteger commands = new AtomicInteger();
	private final ArrayDeque<Short> air = new ArrayDeque<>(); // held under its own lock
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
		commands.incrementAndGet();
		short[] samples = new short[data.length / 2];
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		// Null until a whole command is heard and answered, so partial sound leaves air untouched.
		short[] answer = lock.hear(samples);
		if (answer != null) {
			synchronized (air) { // one sound: the mic hears no gap inside it
				for (short s : answer) {
					air.add(s);
				}
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		ShadowAudioTrack.addAudioDataListener(speaker);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				synchronized (air) {
					for (int i = 0; i < size; i++) {
						Short s = air.poll();
						buffer[offset + i] = s == null ? 0 : s;
					}
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		// Both were registered through static methods of the shadows, so if left in place they
		// would feed this test's lock and queue into later tests.
		ShadowAudioTrack.removeAudioDataListener(speaker);
		ShadowAudioRecord.clearSource();
	}

	private Vibrator vibrator() {
		return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void aTapOpensTheDoorWithNoCard() {
		// A six-character passphrase gives the command 5, hex digit 6, then the passphrase:
		// 56123456. This lock answers it with 1.
		lock = new DoorLock("123456");
		MainActivity main = AppHost.loggedIn("13800000001", "123456");
		main.findViewById(R.id.imageView1).performClick();
		assertNotNull(main.findViewById(R.id.imageView1).getAnimation());
		until(() -> shadowOf(vibrator()).getMilliseconds() == 1000);
		assertEquals("56123456", lock.lastCommand());
		until(() -> main.findViewById(R.id.imageView1).getAnimation() == null);
	}

	@Test
	public void anUnknownCardOfSortTwoIsEnrolledAndItsSlotReported() {
		// The lock already knows 0000abcd. FF goes out as 000000ff, which is unknown, so the lock
		// enrolls it as its second card and answers 2 + 1 = 3, the sort the test then waits for.
		lock = new DoorLock("123456", "0000abcd");
		MainActivity main = AppHost.loggedIn("13800000001", "123456");
		AppHost.carry("FF");
		assertEquals("2", SysApp.getMe().getUserInfo().carry_card_sort);
		main.findViewById(R.id.imageView1).performClick();
		until(() -> "3".equals(SysApp.getMe().getUserInfo().carry_card_sort));
		assertEquals("5E2123456000000ff", lock.lastCommand());
	}

	@Test
	public void aCardOfSortOneBecomesSortTwo() {
		lock = new DoorLock("7654321");
		MainActivity main = AppHost.loggedIn("13800000003", "7654321");
		AppHost.carry("1A2B");
		assertEquals("1", SysApp.getMe().getUserInfo().carry_card_sort);
		main.findViewById(R.id.imageView1).performClick();
		until(() -> "2".equals(SysApp.getMe().getUserInfo().carry_card_sort));
		// The command is 5, F, sort 1, passphrase 7654321, then card 00001a2b. Sort 1 makes the
		// lock enroll the card and answer 1, after which sort 2 is expected.
		assertEquals("5F1765432100001a2b", lock.lastCommand());
	}

	@Test
	public void aWrongPassphraseGetsNoAnswerAndTheCommandIsPlayedAgain() {
		// The passphrase 000000 does not match the command 56123456, which is built from 123456,
		// so no answer ever enters air.
		lock = new DoorLock("000000");
		MainActivity main = AppHost.loggedIn("13800000001", "123456");
		main.findViewById(R.id.imageView1).performClick();
		until(() -> commands.get() >= 3);
		assertFalse(shadowOf(vibrator()).isVibrating());
		assertEquals(0, shadowOf(vibrator()).getMilliseconds());
		assertNotNull(main.findViewById(R.id.imageView1).getAnimation());

		main.findViewById(R.id.imageView1).performClick(); // a second tap stops it all
		assertNull(main.findViewById(R.id.imageView1).getAnimation());
		int played = commands.get();
		// Five seconds on the main looper would run any scheduled replay, and the count must not
		// move.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(played, commands.get());
	}
}
