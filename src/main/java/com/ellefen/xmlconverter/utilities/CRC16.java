package com.ellefen.xmlconverter.utilities;

/**
 * CRC16 checksum.
 */
public class CRC16 {

 /**
  * The reversed CRC-16 polynomial.
  */
 private static final short CRC16_REV = (short)0xa001; // -24575

 /**
  * Precomputed remainder for each byte value, so an update costs one lookup per byte.
  */
 private short[] m_table;

 /**
  * Ctor fills table.
  */
 public CRC16() {
  m_table = new short[256];
  // A short loop var stays valid because 256 fits in a short.
  for (short b = 0; b < 256; b++)
   m_table[b] = seed(b, CRC16_REV, (short)0);
 } // end ctor

 /**
  * The running 16 bit check value.
  */
 private short m_value = 0;

 /**
  * Returns the 16 bit check value, held in a signed short.
  */
 public short value() { return m_value; }

 /**
  * Reflected bitwise CRC of one byte with a zero register: shifting left then right once per pass
  * presents the byte LSB first.
  */
 private short seed(short b, short fs, short table) {
  b = (short)(b << 1); 
  for (int count = 8; count > 0; count--) {
   b = (short)(b >>> 1);
   if (((table & 0x0001) ^ (b & 0x0001)) != 0)
    table = (short)(((table & 0xffff) >>> 1) ^ fs);
   else
    table = (short)((table & 0xffff) >>> 1);
  }
  return table;
 }

 /**
  * Update a checksum in progress with byte values from an array.
  */
 public void updateCRC16(byte[] buf, int start, int len) {
  while (len > 0) {
   updateCRC16(buf[start]);
   start++;
   len--;
  }
 }

 /**
  * Update a checksum in progress with char values from an array.
  */
 public void updateCRC16(char[] buf, int start, int len) {
  while (len > 0) {
   // Only the low 8 bits of each char count; chars above 0xff lose their high byte.
   updateCRC16((byte)buf[start]);
   start++;
   len--;
  }
 }

 /**
  * Update a checksum in progress with one value at a time.
  */
 public void updateCRC16(byte b) {
  // Masking to 16 bits before the unsigned shift keeps a 16-bit register even though m_value is signed.
  m_value = (short)(((m_value & 0xffff) >>> 8) ^ m_table[(m_value ^ b) & 0xff]);
 }

} // end CRC16
