/*
 * Builds a three-level runtype table (pos, sub, tri) for one segment from the dialect's steps and
 * looks up entries by numbers or by Address. Indexes start at 1, and each used level must lie in 1
 * to 254 or the lookup throws. The copying constructor shares an existing tree's runtypes and
 * grows the deepest named level by cloning its last entry. needsClone applies the same tests to
 * tell when that copy is needed.
 */
package com.ellefen.xmlconverter.adapter.edi;

import com.ellefen.xmlconverter.exception.ConverterException;
import com.ellefen.xmlconverter.meta.Address;

public class Tree3 implements RuntypeParent {

	public Tree3(Dialect dialect, String segment) throws ConverterException {
		m_segname = segment;
		String[] cache = new String[20];
		int pos=0;
		String xsb;
		// Steps are asked for from 1 until the dialect returns null, so this pass only counts
		// them. The first 20 are cached, so the second pass queries the dialect again only beyond
		// that.
		while ((xsb=dialect.getSegmentStep(segment,++pos))!=null) {
			if (pos<=cache.length) cache[pos-1] = xsb;
		}
		// pos ends one past the last step, so pos-1 runtypes are stored; no steps gives an empty
		// array.
		m_root = new Runtype[pos-1];
		m_hasCE = false;
		int nextBackmapIndex = 1;
		int backmapStack = 0;
		for (pos=1; pos<=m_root.length; pos++) {
			xsb = pos<=cache.length ? cache[pos-1] : dialect.getSegmentStep(segment, pos);
			Runtype rt = Runtype.newRuntype(dialect,segment,pos,xsb);
			m_root[pos-1] = rt;
			m_hasCE |= rt.hasCE();
			if (rt.visibleToSEF())
				rt.setBackmapIndex(nextBackmapIndex++);
			// REPEAT_START starts a nested numbering at 1 and saves the outer counter plus one; REPEAT_END
			// resumes after that saved value, so numbering skips slots around the nested block.
			if (rt.getStepType()==Runtype.REPEAT_START) {
				// If the counter is 3 after this step, 4 is saved, and steps after the matching
				// REPEAT_END continue from 5.
				backmapStack = nextBackmapIndex+1;
				nextBackmapIndex = 1;
			}
			else if (rt.getStepType()==Runtype.REPEAT_END)
				nextBackmapIndex = backmapStack+1;
		}
	}

	public Tree3(Tree3 oldTree3, Dialect dialect, int pos, int sub, int tri) {
		m_hasCE = oldTree3.m_hasCE;
		m_segname = oldTree3.m_segname;
		m_root = oldTree3.m_root;
		// Each expand called with the current length copies that array without adding entries,
		// before the next level grows. The deepest call then clones entries up to the requested
		// index.
		if (tri!=0) {
			if (tri>get(pos,sub).m_children.length) {
				expand(m_root.length);
				expand(pos,get(pos).m_children.length);
				expand(pos,sub,tri);
			}
		} else if (sub!=0) {
			if (sub>get(pos).m_children.length) {
				expand(m_root.length);
				expand(pos,sub);
			}
		} else if (pos!=0) {
			if (pos>m_root.length)
				expand(pos);
		}
	}

	/**
	 * Returns true only when the deepest nonzero index lies past its level's table, e.g. sub 6
	 * when pos has 5 children.
	 */
	public boolean needsClone(int pos, int sub, int tri) {
		if (tri!=0) {
			if (tri>get(pos,sub).m_children.length)
				return true;
		} else if (sub!=0) {
			if (sub>get(pos).m_children.length)
				return true;
		} else if (pos!=0) {
			if (pos>m_root.length)
				return true;
		}
		return false;
	}

	public String getSegname() {
		return m_segname;
	}

	public Runtype childWithXmlIndex(int pos) {
		for (int i=0; i<m_root.length; i++) {
			if (m_root[i].getXmlIndex()==pos)
				return m_root[i];
		}
		return null;
	}

	public Runtype get(Address address) {
		int pos=address.getPos();
		int sub=address.getSub();
		int tri=address.getTri();
		// The deepest positive index picks the depth, so a positive tri with sub 0 reaches the
		// range check and throws.
		if (tri>0)
			return get(pos,sub,tri);
		else if (sub>0)
			return get(pos,sub);
		else
			return get(pos);
	}

	public Runtype get(int pos) {
		// Validation runs first: pos outside 1 to 254 throws, while pos in range but past the
		// array gives null.
		check(pos,0,0,1);
		if (pos<1 || pos>m_root.length) return null;
		return m_root[pos-1];
	}

	public Runtype get(int pos, int sub) {
		check(pos,sub,0,2);
		if (pos<1 || pos>m_root.length) return null;
		if (m_root[pos-1]==null) return null;
		return m_root[pos-1].get(sub);
	}

	public Runtype get(int pos, int sub, int tri) {
		check(pos,sub,tri,3);
		Runtype grand = get(pos,sub);
		if (grand==null) return null;
		return grand.get(tri);
	}

	public Runtype any(int pos, int sub, int tri) {
		if (sub==0)
			return get(pos);
		else if (tri==0)
			return get(pos,sub);
		else
			return get(pos,sub,tri);
	}

	public boolean has(int pos) {
		check(pos,0,0,1);
		return pos>=1 && pos<=m_root.length && (m_root[pos-1]!=null);
	}

	boolean has(int pos, int sub) {
		check(pos,sub,0,2);
		return get(pos,sub)!=null;
	}

	boolean has(int pos, int sub, int tri) {
		check(pos,sub,tri,3);
		return get(pos,sub,tri)!=null;
	}

	public int size() {
		return m_root.length;
	}

	public int getChildCount() {
		return size();
	}

	public int size(int pos) {
		Runtype child = get(pos);
		return (child!=null) ? child.getChildCount() : 0;
	}

	public int size(int pos, int sub) {
		Runtype grand = get(pos,sub);
		return (grand!=null) ? grand.getChildCount() : 0;
	}

	private void expand(int newpos) {
		Runtype[] newRt = new Runtype[newpos];
		System.arraycopy(m_root, 0, newRt, 0, m_root.length);
		for (int pos=m_root.length+1; pos<=newpos; pos++) {
			// New positions are clones of the last root runtype, so an empty array leaves nothing
			// to clone.
			newRt[pos-1] = m_root[m_root.length-1].clone(pos,0,0,0);
		}
		m_root = newRt;
	}

	private void expand(int pos, int newsub) {
		Runtype posRt = get(pos);
		int oldsub = posRt.m_children.length;
		Runtype lastRt = posRt.m_children[oldsub-1];
		Runtype[] oldChildren = posRt.m_children;
		Runtype[] newChildren = new Runtype[newsub];
		System.arraycopy(oldChildren, 0, newChildren, 0, oldsub);
		for (int child=oldsub+1; child<=newsub; child++) {
			newChildren[child-1] = lastRt.clone(pos,child,0,0);
		}
		posRt.m_children = newChildren;
		posRt.reflatten();
	}

	private void expand(int pos, int sub, int newtri) {
		Runtype subRt = get(pos,sub);
		int oldtri = subRt.m_children.length;
		Runtype lastRt = subRt.get(oldtri);
		Runtype[] oldChildren = subRt.m_children;
		Runtype[] newChildren = new Runtype[newtri];
		System.arraycopy(oldChildren, 0, newChildren, 0, oldtri);
		for (int child=oldtri+1; child<=newtri; child++) {
			newChildren[child-1] = lastRt.clone(pos,sub,child,0);
		}
		subRt.m_children = newChildren;
		subRt.reflatten();
	}

	public boolean hasCE() {
		return m_hasCE;
	}

	private void check(int pos, int sub, int tri, int count) {
		// count is how many levels are checked: 1 checks pos, 2 adds sub, and 3 adds tri.
		if (pos<=0 || pos>=255) throw new IndexOutOfBoundsException("Index(pos)="+pos);
		if (count>1) {
			if (sub<=0 || sub>=255) throw new IndexOutOfBoundsException("Index(sub)="+sub);
			if (count>2) {
				if (tri<=0 || tri>=255) throw new IndexOutOfBoundsException("Index(tri)="+tri);
			}
		}
	}

	private Runtype[] m_root;
	private boolean m_hasCE;
	private String m_segname;
}
