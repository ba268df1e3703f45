package qnext.peernode.message.external;

import com.zalrelix.skin.Skin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * Lays out the account tool icons in one row. The container's first two children are the
 * scroll arrows this layout adds; the icons follow in account order. When the icons don't fit,
 * the arrows show at both ends and the row starts at the first visible account.
 */
public class AccountLayout implements LayoutManager
{
	private static final int GAP=2;
	private static final int ARROW=12;

	private final Container container;
	private final JButton left;
	private final JButton right;
	private int first=0;
	private int last=-1;

	public AccountLayout(Container container,Skin skin)
		{
		this.container=container;
		left=new BasicArrowButton(SwingConstants.WEST);
		right=new BasicArrowButton(SwingConstants.EAST);
		left.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e) { scroll(AccountLayout.this.container,-1); }
			});
		right.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e) { scroll(AccountLayout.this.container,1); }
			});
		container.add(left,0);
		container.add(right,1);
		}

	private int countAccounts(Container parent)
		{
		return(Math.max(0,parent.getComponentCount()-2));
		}

	private Component getAccount(Container parent,int index)
		{
		return(parent.getComponent(index+2));
		}

	public void addLayoutComponent(String name,Component comp)
		{
		}

	public void removeLayoutComponent(Component comp)
		{
		}

	public Dimension preferredLayoutSize(Container parent)
		{
		Insets in=parent.getInsets();
		int width=0,height=0;
		for (int i=0; i<countAccounts(parent); i++)
			{
			Dimension d=getAccount(parent,i).getPreferredSize();
			width+=d.width+GAP;
			height=Math.max(height,d.height);
			}
		return(new Dimension(width+in.left+in.right,height+in.top+in.bottom));
		}

	public Dimension minimumLayoutSize(Container parent)
		{
		Insets in=parent.getInsets();
		int height=preferredLayoutSize(parent).height;
		int width=countAccounts(parent)>0?getAccount(parent,0).getPreferredSize().width:0;
		return(new Dimension(width+2*ARROW+in.left+in.right,height));
		}

	public void layoutContainer(Container parent)
		{
		Insets in=parent.getInsets();
		int height=parent.getHeight()-in.top-in.bottom;
		int count=countAccounts(parent);
		boolean overflow=preferredLayoutSize(parent).width>parent.getWidth();
		if (!overflow)
			first=0;
		first=Math.max(0,Math.min(first,count-1));
		left.setVisible(overflow);
		right.setVisible(overflow);
		int x=in.left;
		int end=parent.getWidth()-in.right;
		if (overflow)
			{
			left.setBounds(x,in.top,ARROW,height);
			x+=ARROW;
			end-=ARROW;
			right.setBounds(end,in.top,ARROW,height);
			}
		last=-1;
		for (int i=0; i<count; i++)
			{
			Component comp=getAccount(parent,i);
			Dimension d=comp.getPreferredSize();
			if (i<first || x+d.width>end)
				{
				comp.setBounds(0,0,0,0);
				continue;
				}
			comp.setBounds(x,in.top+(height-d.height)/2,d.width,d.height);
			x+=d.width+GAP;
			last=i;
			}
		}

	/**
	 * Scrolls so the account of that index is in view.
	 */
	public void ensureVisible(int index)
		{
		container.doLayout();
		while (index<first || (index>last && first<index))
			{
			if (index<first)
				first=index;
			else
				first++;
			container.doLayout();
			}
		container.repaint();
		}

	/**
	 * Autoscroll starts within an arrow's width of either end.
	 */
	public Insets getAutoscrollInsets()
		{
		return(new Insets(0,ARROW,0,ARROW));
		}

	/**
	 * Index of the account under the point; past the last icon, the last account.
	 */
	public int getDropIndex(JComponent parent,Point location)
		{
		int count=countAccounts(parent);
		for (int i=0; i<count; i++)
			{
			Component comp=getAccount(parent,i);
			if (comp.getWidth()>0 && location.x<comp.getX()+comp.getWidth())
				return(i);
			}
		return(count-1);
		}

	/**
	 * Moves the row one account in the direction given (-1 or 1); true when it moved.
	 */
	public boolean scroll(Container parent,int direction)
		{
		int count=countAccounts(parent);
		int next=first+direction;
		if (next<0 || next>=count || (direction>0 && last>=count-1))
			return(false);
		first=next;
		parent.doLayout();
		parent.repaint();
		return(true);
		}
}
