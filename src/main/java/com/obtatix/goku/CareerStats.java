/*
 * Keeps career totals built from mahjong match results: counts of per-match finishing positions
 * and per-land final standings, summed counters (score, gameCnt, hora, hoju, richi, furo,
 * horaPoint), per-yaku counts, and current and best streaks. addMatch adds one MatchStats, and
 * updateStanding records one land's final position. write and the stream constructor handle the
 * same fields in the same order, so a change to one must be made in the other.
 */
package com.obtatix.goku;

import com.obtatix.mahjong.Hora;
import com.obtatix.mahjong.MatchStats;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * キャリア内での試合結果の記録．
 */
class CareerStats implements Cloneable {
	@Override
	protected CareerStats clone() {
		try {
			CareerStats clone = (CareerStats) super.clone();
			// super.clone copies only array references, so each array is cloned to keep the copy's
			// counts separate from this object's.
			clone.standing = standing.clone();
			clone.rank = rank.clone();
			clone.yaku = yaku.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since this class implements Cloneable.
			throw new InternalError();
		}
	}
	// 土地ごとの最終順位の回数
	short standing[];
	// 対局ごとの着順の回数
	short rank[];
	int score;
	int gameCnt;
	int hora;
	int hoju;
	int richi;
	int furo;
	int horaPoint;
	private byte topStreak;
	byte maxTopStreak;
	private byte winStreak;
	byte maxWinStreak;
	// 役ごとの和了回数
	int yaku[];
	
	CareerStats(){
		standing = new short[4];
		rank = new short[4];
		// The yaku count comes from Hora.Yaku.max(), and the stream format holds one int per
		// entry, so changing that count changes the saved data layout.
		yaku = new int[Hora.Yaku.max()];
	}
	
	/**
	 * DataInputStreamで取得したデータを現在のオブジェクトに設定する．
	 * @param in DataInputStreamからバイト列を取得する．
	 * @throws IOException データの読み込みに失敗した．
	 */
	CareerStats(DataInputStream in) throws IOException {
		// this() allocates the arrays that the reads below fill in.
		this();
		// standing and rank are stored as interleaved pairs, matching write.
		for (int i = 0; i < 4; ++i) {
			standing[i] = in.readShort();
			rank[i] = in.readShort();
		}
		score = in.readInt();
		gameCnt = in.readInt();
		hora = in.readInt();
		hoju = in.readInt();
		richi = in.readInt();
		furo = in.readInt();
		horaPoint = in.readInt();
		topStreak = in.readByte();
		maxTopStreak = in.readByte();
		winStreak = in.readByte();
		maxWinStreak = in.readByte();
		for (int i = 0; i < yaku.length; ++i) {
			yaku[i] = in.readInt();
		}
	}
	
	/**
	 * 現在のカウント結果をDataOutputStreamに書き込む．
	 * @param out データを書き込むDataOutputStream
	 * @throws IOException データの書き込みに失敗した．
	 */
	void write(DataOutputStream out) throws IOException {
		for (int i = 0; i < 4; ++i) {
			out.writeShort(standing[i]);
			out.writeShort(rank[i]);
		}
		out.writeInt(score);
		out.writeInt(gameCnt);
		out.writeInt(hora);
		out.writeInt(hoju);
		out.writeInt(richi);
		out.writeInt(furo);
		out.writeInt(horaPoint);
		out.writeByte(topStreak);
		out.writeByte(maxTopStreak);
		out.writeByte(winStreak);
		out.writeByte(maxWinStreak);
		for (int i = 0; i < yaku.length; ++i) {
			out.writeInt(yaku[i]);
		}
	}

	/**
	 * 対局結果をカウントに加える．
	 * @param stats 検討対象の試合結果．
	 * @return この記録を返す．
	 */
	CareerStats addMatch(MatchStats stats) {
		// stats.rank is used as an index from 0 to 3, with 0 as first place.
		++rank[stats.rank];
		score += stats.score;
		gameCnt += stats.gameCnt;
		hora += stats.hora;
		hoju += stats.hoju;
		richi += stats.richi;
		furo += stats.furo;
		horaPoint += stats.horaPoint;
		// Only a first place extends the streak. For ranks 0, 0, 1, topStreak ends at 0 and
		// maxTopStreak at 2.
		if (stats.rank != 0) {
			topStreak = 0;
		}
		else if (++topStreak > maxTopStreak) {
			maxTopStreak = topStreak;
		}
		for (int i = 0; i < yaku.length; ++i) {
			yaku[i] += stats.yaku[i];
		}
		return this;
	}

	/**
	 * 土地での最終順位を記録し，連勝数を更新する．
	 * @param rank 土地での最終順位
	 */
	void updateStanding(int rank) {
		// Same rule as the top streak in addMatch, but for final standings across lands.
		++standing[rank];
		if (rank != 0) {
			winStreak = 0;
		}
		else if (++winStreak > maxWinStreak) {
			maxWinStreak = winStreak;
		}
	}
	
	/**
	 * この記録が対象としている試合の数．
	 * @return 試合の数．
	 */
	int matchCnt() {
		// Each addMatch call adds exactly one rank count, so the sum of rank counts equals the
		// number of matches added.
		int cnt = 0;
		for (int i = 0; i < 4; ++i) {
			cnt += rank[i];
		}
		return cnt;
	}
	
	/**
	 * この記録が対象としている土地の数．
	 * @return 土地の数．
	 */
	int landCnt() {
		int cnt = 0;
		for (int i = 0; i < 4; ++i) {
			cnt += standing[i];
		}
		return cnt;
	}
}
