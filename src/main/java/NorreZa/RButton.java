/*
 * Swing button that carries an attached object, readable and replaceable through getObject and
 * setObject.
 */
package NorreZa;

import javax.swing.JButton;

public class RButton extends JButton{
  private Object rbo;

  
  public RButton(String n, Object rbo){
    super(n);
    this.rbo = rbo;
  }
  
  public Object getObject(){
    return rbo;
  }
  
  public void setObject(Object ob){
    this.rbo = ob;
  }
}//class RButton
