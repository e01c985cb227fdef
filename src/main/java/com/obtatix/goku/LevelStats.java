/*
 * Holds a match count with a timestamp taken at construction. It writes them as an int followed by
 * a long of milliseconds, and the reading constructor must take them back in that same order.
 */
package com.obtatix.goku;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

class LevelStats {
	Date date;
	int matchCnt;

	LevelStats(int matchCnt) {
		this.matchCnt = matchCnt;
		this.date = new Date();
	}

	LevelStats(DataInputStream is) throws IOException {
		matchCnt = is.readInt();
		date = new Date(is.readLong());
	}

	void write(DataOutputStream os) throws IOException {
		os.writeInt(matchCnt);
		os.writeLong(date.getTime());
	}
}
