package NorreZa;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

/** Programm zur Lisp-Zeile ohne Eingabezeile */
public class RKeyboard implements KeyListener, ActionListener{
  private JTextArea ta;
  private JLabel statuslabel;
    private ActionListener callingObject;
    private RButton  endLine;
    private String inputline;

  /**
   * pre is the initial inputline and endLine object. Without a listener, all actions come back to
   * this object and closing exits.
   */
  RKeyboard(ActionListener al, String pre) {
      endLine = new RButton("Line",pre);
    JFrame frame = new JFrame("Lisp from Keyboard");
      inputline = pre;
    callingObject = al;
    if (al==null){
      endLine.addActionListener(this);
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
    }else{
      endLine.addActionListener(al);
      frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }
    frame.setBounds(200, 200, 500, 200);
    Container c = frame.getContentPane();
    c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
    JToolBar t = new JToolBar();
    JButton b = new JButton("Nesting");
    b.addActionListener(this);
    t.add(b);
    b = new JButton("Word");
    b.addActionListener(this);
    t.add(b);
    b = new JButton("Maximum");
    b.addActionListener(this);
    t.add(b);
    b = new JButton("Minimum");
    b.addActionListener(this);
    t.add(b);
    b = new JButton("Next");
    b.addActionListener(this);
    t.add(b);
    b = new JButton("Previous");
    b.addActionListener(this);
    t.add(b);
   c.add(t);
    ta = new JTextArea(15, 40);
    ta.setEditable(true);
    ta.setLineWrap(false);
    ta.setBackground(new Color(0.5f,1.0f,0.5f));
    ta.setFont(new Font("Monospaced",Font.PLAIN,12));
    c.add(new JScrollPane(ta, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    Box box=Box.createHorizontalBox();
    statuslabel = new JLabel();
    box.add(statuslabel);
    box.add(Box.createHorizontalGlue());
    c.add(box);
    frame.setVisible(true);
     frame.pack();
     frame.show();
    ta.addKeyListener(this);
    ta.requestFocus();
  }
    
	public static int nesting(String line, int pos) {
		// computes the parenthesis nesting for position pos in the line
		// pos = infinity gives the final nesting of line
		if (pos > line.length()) {
			pos = line.length();
		}
		int count = 0;
		for (int i = 0; i < pos; i++) {
			char c = line.charAt(i);
			if (c == '(') {
				count++;
			} else {
				if (c == ')') {
					count--;
				}
			}
			// Surplus closing parentheses never drive the count below zero, e.g. "())(" ends at 1.
			if (count < 0) {
				count = 0;
			}
		}
		return count;
	}

	public static int prePar(String line, int pos, int depth) {
		// sucht zum Startwert des Nestings depth rueckwaerts ab pos
		// die zugehoerige Klammer links und liefert deren Position
		// mit fuehrendem Quote. An Position pos
		// steht z.B. eine neue Klammer rechts und hat als Nesting depth.
		// funktioniert bei unbalancierten Zeilen
		int i = pos;
		// Each ')' passed needs one more '(' to close. Example: prePar("'(ab)",2,1) stops on '('
		// at 1, then steps back over the quote to 0.
		while ((depth > 0) && (i > 0)) {
			i--;
			char c = line.charAt(i);
			if (c == ')') {
				depth++;
			} else {
				if (c == '(') {
					depth--;
				}
			}
		}
		while ((i > 0) && (line.charAt(i - 1) == '\'')) {
			i--; //Rueckwaerts ueber Quote
		}
		return i;
	}

	public static int nextPar(String line, int pos, int depth) {
		// sucht zum Startwert des Nestings depth vorwaerts ab pos
		// die zugehoerige Klammer rechts und liefert deren Position + 1
		// Beispiel2:nextPar("(ab)",1,1) ist 4 " a) "
		// Beispiel3:nextPar("(ab)",1,0) ist 1 " a "
		// funktioniert bei unbalancierten Zeilen
		int i = pos;
		while ((depth > 0) && (i < line.length())) {
			char c = line.charAt(i++);
			if (c == ')') {
				depth--;
			} else {
				if (c == '(') {
					depth++;
				}
			}
		}
		return i;
	}

	private static char[] separator = " \t\n\r".toCharArray();

	public static String oneLine(String s) {
		// Kommentare ausblenden
		//               Whitespace zu einem Blank
		//               gemacht.
		if (s.indexOf(';') != -1) {
			// Each pass cuts one comment from ';' up to the first line end, which stays and later
			// becomes a blank, e.g. "a ;x\nb" ends as "a b".
			for (int p = s.length(); (p = s.indexOf(';')) != -1;) {
				int end;
				int eol = s.indexOf('\n', p);
				int cr = s.indexOf('\r', p);
				if (eol == -1) {
					eol = s.length();
				}
				if (cr == -1) {
					cr = s.length();
				}
				end = eol;
				if (cr < eol) {
					end = cr;
				}
				s = s.substring(0, p).concat(s.substring(end, s.length()));
			}
		}
		for (int i = 0; i < separator.length; i++) {
			s = s.replace(separator[i], ' ');
		}
		int p;
		// Collapses blank runs one pair at a time, e.g. four blanks become one; a single leading
		// or trailing blank remains.
		for (p = s.indexOf("  "); p >= 0; p = s.indexOf("  ")) {
			s = new StringBuffer(s).replace(p, p + 2, " ").toString();
		}
		return s;
	}

	public static boolean isInSet(char c, String set) {
		char[] s = set.toCharArray();
		for (int i = 0; i < s.length; i++) {
			if (c == s[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the run around pos bounded by blanks, quotes or parentheses, e.g. thisWord("(foo
	 * bar)",2) is "foo". pos past the end is clamped to the last character.
	 */
	public static String thisWord(String line, int pos) {
		// Simple separators
		if (pos < 0) {
			pos = 0;
		}
		if (pos >= line.length()) {
			pos = line.length() - 1;
		}
		String separator = " \t\n\r'()";
		int bw = pos;
		int ew = pos;
		while ((bw > 0) && !isInSet(line.charAt(bw - 1), separator)) {
			bw--;
		}
		while ((ew < line.length()) && !isInSet(line.charAt(ew), separator)) {
			ew++;
		}
		return line.substring(bw, ew);
	}

	/**
	 * Inside parentheses returns the outermost expression around pos with its leading quotes.
	 * Example: maxExpression("(a (b) c)",4) is the whole line, minExpression gives "(b)".
	 */
	String maxExpression(String line, int pos) {
		int depth = nesting(line, pos);
		if (depth == 0) { //word
			return thisWord(line, pos);
		}
		int beg = prePar(line, pos, depth);
		int end = nextPar(line, pos, depth);
		if ((beg < 0) || (end < 0)) {
			return "";
		} else {
			return line.substring(beg, end);
		}
	}

	public static String minExpression(String line, int pos) {
		int depth = nesting(line, pos);
		if (depth == 0) { //word
			return thisWord(line, pos);
		}
		int beg = prePar(line, pos, 1);
		int end = nextPar(line, pos, 1);
		if ((beg < 0) || (end < 0)) {
			return "";
		} else {
			return line.substring(beg, end);
		}
	}

	/**
	 * Steps one left so a caret just after a closing parenthesis still counts as inside that
	 * expression.
	 */
	String preExpression(String line, int pos) {
		return maxExpression(line, pos - 1);
	}

	String nextExpression(String line, int pos) {
		return maxExpression(line, pos + 1);
	}


    public void keyTyped(KeyEvent ke) {
        char c = ke.getKeyChar();
        // At nesting zero the expression before the caret goes out through endLine; otherwise the
        // caret is indented one blank per open parenthesis.
        if (c == '\n') {
          int p = ta.getCaretPosition();
          int n = nesting(ta.getText(), p - 1);
          if (n == 0) {
            inputline=preExpression(ta.getText(),p - 1);
            statuslabel.setText(inputline);
            endLine.setObject(oneLine(inputline));
            endLine.doClick();
          } else { //n!=0
            statuslabel.setText("Nesting = " + n);
            String s = "";
            for (int i = 0; i < n; i++) {
              s = s + " ";
            }
            ta.insert(s, p);
          }
        } else if (c == ')') {
          int p = ta.getCaretPosition();
          // Appends the typed parenthesis and counts one position further, so the shown nesting
          // already includes it.
          int n = nesting(ta.getText() + ")", p + 1);
          statuslabel.setText("Nesting = " + n);
        }
    }
    public void keyPressed(KeyEvent ke){
    }
    public void keyReleased(KeyEvent ke){
    }
    /**
     * Without a listener, Enter arrives here as Line through endLine and prints the line. The
     * navigation buttons forward their result through endLine only when a listener exists.
     */
    public void actionPerformed(ActionEvent e) {
        boolean send = false;
      String com = e.getActionCommand();
      if ("Line".equals(com)) {
          send = false;
        inputline = ( (RButton) e.getSource()).getObject().toString();
      }else if ("Nesting".equals(com)) {
          send = false;
          inputline = "Nesting = " + nesting(ta.getText(),ta.getCaretPosition());
      }else if ("Word".equals(com)) {
          send = true;
          inputline = thisWord(ta.getText(),ta.getCaretPosition());
      }else if ("Maximum".equals(com)) {
          send = true;
          inputline = maxExpression(ta.getText(),ta.getCaretPosition());
      }else if ("Minimum".equals(com)) {
          send = true;
          inputline = minExpression(ta.getText(),ta.getCaretPosition());
      }else if ("Next".equals(com)) {
          send = true;
          inputline = nextExpression(ta.getText(),ta.getCaretPosition());
      }else if ("Previous".equals(com)) {
          send = true;
          inputline = preExpression(ta.getText(),ta.getCaretPosition());
      } else {
          send = false;
        System.err.println("ERROR: Action " + com + " no implemented!");
      }
      statuslabel.setText(inputline);
      // send stays false for Line, so a Line event never clicks endLine again from here.
      if(callingObject!=null && send){
          endLine.setObject(oneLine(inputline));
          endLine.doClick();
      }else{
          System.out.println(oneLine(inputline));
      }
    }//actionPerformed

public static void main(String[] args){
  new RKeyboard(null, "RConsole");
}



}
