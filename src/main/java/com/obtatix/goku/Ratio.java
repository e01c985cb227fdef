/*
 * Stores a fraction as two ints, tracks a running maximum or minimum, and serializes the numerator
 * and then the denominator.
 */
package com.obtatix.goku;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class Ratio
{
	int numerator;
	int denominator;
	
	Ratio()
	{
	}
	
	Ratio(int n, int d)
	{
		numerator = n;
		denominator = d;
	}
	
	void updateMax(int n, int d)
	{
		// A zero denominator means unset, so the first value is taken; otherwise n/d is compared
		// by cross-multiplying, which holds for positive denominators.
		if(denominator == 0 || denominator*n > numerator*d){
			numerator = n;
			denominator = d;
		}
	}

	void updateMin(int n, int d)
	{
		if(denominator == 0 || denominator*n < numerator*d){
			numerator = n;
			denominator = d;
		}
	}

	void read(DataInputStream dis) throws IOException
	{
		numerator = dis.readInt();
		denominator = dis.readInt();
	}

	void write(DataOutputStream dos) throws IOException
	{
		dos.writeInt(numerator);
		dos.writeInt(denominator);
	}
}
