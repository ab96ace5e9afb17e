package com.ellefen.xmlconverter.adapter.edi.edifact;

import com.ellefen.xmlconverter.adapter.edi.Dialect;
import com.ellefen.xmlconverter.adapter.edi.Runtype;
import com.ellefen.xmlconverter.adapter.edi.StandardAddress;
import com.ellefen.xmlconverter.adapter.edi.StandardTokenTree;
import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Token;
import com.ellefen.xmlconverter.utilities.StrBuilder;

import java.io.IOException;

public class IataSegment
  extends EdifactSegment
{
  /*
   * ==[ Constructor(s) ]==
   */

  /**
   * Create segment from segment name and segment number.
   * @param name Segment name that identifies it.
   * @param segNum Segment number.
   */
  public IataSegment(Dialect dialect, String name, int segNum)
    throws ConverterException
  {
    super(dialect, name, null, segNum, 0);
  }

  /**
   * Create segment from segment name and buffer.
   * @param name Segment name that identifies it.
   */
  public IataSegment(Dialect dialect, String name, StrBuilder buffer, int segNum, int lineNum)
    throws ConverterException
  {
    super(dialect, name, buffer, segNum, lineNum);
  }

  /**
   * When there is no repeat separator, repeated elements arrive as
   * consecutive positions; regroup them as repeats of the defined position.
   */
  protected void reorganize(boolean toEDI)
    throws IOException
  {
    // Regrouping is done only when reading EDI, the segment has a definition and structure, and no
    // repeat separator is set.
    if (! toEDI && m_struct != null && m_struct.size() != 0 && m_dialect
          .lookupSegment(m_nameAndSuffix) != null && m_symbol.peekRepeat() == '\uffff') {

      StandardTokenTree newTree = new StandardTokenTree(m_edi,
        ((StandardTokenTree) m_tokenTree).needsTopLevelEmptyTokens());

      int posCount = m_tokenTree.size();

      int newPos = 0;
      int repeat = 1;
      int repMax = 0;

      // Each old position fills repeats of the current defined position until that position's
      // repeat count is used up, then moves to the next. With counts 1 and 3, old positions 1 to 4
      // become 1, 2 rep 1, 2 rep 2 and 2 rep 3.
      for (int oldPos = 1; oldPos <= posCount; ++oldPos) {

        if (repeat > repMax) {

          ++newPos;

          Runtype rtPos = m_struct.get(newPos);

          // Positions beyond the defined structure take one repeat each.
          if (rtPos == null) {
            repMax = 1;
          }
          else {
            repMax = rtPos.repeat();
          }

          repeat = 1;
        }

        StandardAddress addr = new StandardAddress(oldPos, 1);

        // Composite elements copy every sub-element under the new position and repeat; empty
        // tokens are skipped.
        if (m_tokenTree.parent(addr)) {

          int subMax = m_tokenTree.size(addr);

          for (int sub = 1; sub <= subMax; ++sub) {

            Token token = m_tokenTree.getToken(new StandardAddress(oldPos, sub, 1));

            if (token != null) {
              newTree.put(new StandardAddress(newPos, sub, repeat), token);
            }
          }
        }
        else {

          Token token = m_tokenTree.getToken(addr);

          if (token != null) {
            newTree.put(new StandardAddress(newPos, repeat), token);
          }
        }

        ++repeat;
      }

      // The tree is replaced before the base class reorganizes, so it sees the regrouped
      // positions.
      m_tokenTree = newTree;

      super.reorganize(toEDI);
    } 
    else {
      super.reorganize(toEDI);
    }
  }
}
