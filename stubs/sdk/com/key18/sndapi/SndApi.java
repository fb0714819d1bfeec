/*
 * Stand-in for the lock maker's sound-modem SDK, which can't be had here: a small working modem.
 * Make sends text as 44100 Hz mono 16-bit tones, a start tone, one tone per half byte of the
 * UTF-8 text and an end tone, each followed by a short silence. Channel 0 (lock to phone) and
 * channel 1 (phone to lock) have tones of their own. OnMic hears such tones in mic buffers of any
 * size. Auth keeps the digest it is given and decides nothing; there is no key.
 */
package com.key18.sndapi;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class SndApi {
	public static final byte[] sndApiAuthKey = new byte[0];

	private static final int RATE = 44100, TONE = 882, GAP = 220, QUIET = 64, LEVEL = 200;
	private static final int START = 16, END = 17, SYMBOLS = 18;
	private static final double AMPLITUDE = 12000;
	private static final Receiver[] receivers = { new Receiver(0), new Receiver(1) };
	private static String authDigest;

	public static byte[] Salt() {
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		return salt;
	}

	public static void Auth(String digest) {
		authDigest = digest;
	}

	private static double frequency(int channel, int symbol) {
		return 1000 + 3000 * channel + 150 * symbol;
	}

	/**
	 * The samples that carry text on channel; null for null or empty text.
	 */
	public static short[] Make(String text, int channel) {
		if (text == null || text.length() == 0) {
			return null;
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		int[] symbols = new int[bytes.length * 2 + 2];
		symbols[0] = START;
		for (int i = 0; i < bytes.length; i++) {
			symbols[1 + 2 * i] = (bytes[i] >> 4) & 15;
			symbols[2 + 2 * i] = bytes[i] & 15;
		}
		symbols[symbols.length - 1] = END;
		short[] samples = new short[symbols.length * (TONE + GAP)];
		for (int k = 0; k < symbols.length; k++) {
			double step = 2 * Math.PI * frequency(channel, symbols[k]) / RATE;
			for (int n = 0; n < TONE; n++) {
				samples[k * (TONE + GAP) + n] = (short) (AMPLITUDE * Math.sin(step * n));
			}
		}
		return samples;
	}

	/**
	 * Feeds the next mic buffer to channel's receiver: -1 while no message is heard, 0 while one
	 * is partly heard or was heard but is no whole number, the number once a whole message that
	 * is a number has been heard.
	 */
	public static synchronized int OnMic(short[] samples, int channel) {
		return receivers[channel].hear(samples);
	}

	/**
	 * The text of the last whole message heard on channel, given once; null when none since.
	 */
	public static synchronized String Heard(int channel) {
		String text = receivers[channel].heard;
		receivers[channel].heard = null;
		return text;
	}

	private static class Receiver {
		private final int channel;
		private final short[] tone = new short[TONE * 2];
		private int toneLength = 0, quiet = QUIET, high = -1;
		private ByteArrayOutputStream message;
		private String heard;

		Receiver(int channel) {
			this.channel = channel;
		}

		int hear(short[] samples) {
			Integer done = null;
			for (short s : samples) {
				quiet = Math.abs(s) >= LEVEL ? 0 : quiet + 1;
				if (quiet < QUIET && (toneLength > 0 || quiet == 0) && toneLength < tone.length) {
					tone[toneLength++] = s;
				} else if (quiet == QUIET && toneLength > 0) {
					Integer answer = symbol(strongest());
					toneLength = 0;
					if (answer != null) {
						done = answer;
					}
				}
			}
			if (done != null) {
				return done;
			}
			return message == null ? -1 : 0;
		}

		/**
		 * The symbol of this channel whose tone is the strongest in the tone just heard, or -1
		 * when the tone is too short or belongs to the other channel.
		 */
		private int strongest() {
			if (toneLength < TONE / 2) {
				return -1;
			}
			int best = -1;
			double bestPower = 0;
			for (int c = 0; c < receivers.length; c++) {
				for (int symbol = 0; symbol < SYMBOLS; symbol++) {
					double coeff = 2 * Math.cos(2 * Math.PI * frequency(c, symbol) / RATE);
					double s1 = 0, s2 = 0;
					for (int n = 0; n < toneLength; n++) {
						double s0 = tone[n] + coeff * s1 - s2;
						s2 = s1;
						s1 = s0;
					}
					double power = s1 * s1 + s2 * s2 - coeff * s1 * s2;
					if (power > bestPower) {
						bestPower = power;
						best = c == channel ? symbol : -1;
					}
				}
			}
			return best;
		}

		/**
		 * Takes one symbol; when it ends a message, returns the message's number, or 0 when it
		 * is no whole number.
		 */
		private Integer symbol(int symbol) {
			if (symbol == START) {
				message = new ByteArrayOutputStream();
				high = -1;
			} else if (message != null && symbol == END) {
				heard = new String(message.toByteArray(), StandardCharsets.UTF_8);
				message = null;
				try {
					return Integer.parseInt(heard);
				} catch (NumberFormatException e) {
					return 0;
				}
			} else if (message != null && symbol >= 0 && symbol < 16) {
				if (high < 0) {
					high = symbol;
				} else {
					message.write(high << 4 | symbol);
					high = -1;
				}
			}
			return null;
		}
	}
}
