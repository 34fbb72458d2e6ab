package calvarel.risknav;

import java.awt.Rectangle;
import java.awt.event.ComponentListener;
import java.beans.PropertyVetoException;

import javax.swing.event.InternalFrameListener;

import calvarel.ia.PortfolioAnalysisIf;

/**
 * Abstracts a "document frame" overlying the position analysis model.
 *
 */
public interface PortfolioAnalysisFrameIf {

    /**
     * Section name under which window settings are stored; changing it orphans settings already
     * saved under the old name.
     */
    public static final String INI_SECTION_NAME = "Portfolio Analysis InternalFrame";

    /**
     * Turns observation of the underlying analysis on or off; pass false before closing so the
     * frame stops reacting to model changes.
     */
    public void observe(boolean observe);

    /**
     * Gives the analysis model behind this frame, so callers reach the data without going through
     * the window.
     */
    public PortfolioAnalysisIf getAnalysis();

    /** save (persist) the current settings of the window */
    void scrapeSettings();

    /** 
     * present a JFileChooser for setting the file this portfolio analysis should write to 
     * rc typical JFileChooser return codes
     */
    int doSaveAsPortfolio();

    /** save the document to the location last specified, or present a JFileChooser if never saved before.
     * rc typical JFileChooser return codes
     */ 
    int doSavePortfolio();

    /** close the document free related resources, uninitialize related resources  */
    void doClosePortfolio();

    /** has the position been edited without save? */
    boolean isPortfolioEdited();

    /** edited mark, call before any editing operation */
    void markPositionEdited();
    
    /** edited mark, call after any editing operation */
    void clearPositionEdited();
    
   
    /**
     * runs the UI dialogue to drill down this model
     *
     * @param drillDownTypes array of drill down types
     */
    public void drillDown(final int... drillDownTypes);
 
    
    /** Wrap JInternalFrame pass throughs */

    /** @see javax.swing.JInternalFrame.setVisible(boolean) */
    public void setVisible(boolean value);

    /** @see javax.swing.JInternalFrame.addInternalFrameListener(InternalFrameListener) */
    public void addInternalFrameListener(InternalFrameListener l);

    /** @see javax.swing.JInternalFrame.addComponentListener(ComponentListener) */
    public void addComponentListener(ComponentListener listener);

    /** @see javax.swing.JInternalFrame.setBounds(int, int, int, int) */
    public void setBounds(int x, int y, int width, int height);

    /** @see javax.swing.JInternalFrame.getBounds() */
    public Rectangle getBounds();

    /** @see javax.swing.JInternalFrame.setSelected(boolean) */
    public void setSelected(boolean value) throws PropertyVetoException;
    /**
     * The last three pass-throughs mirror the JInternalFrame methods of the same names; setIcon
     * may be vetoed and then throws PropertyVetoException.
     */
    public boolean isIcon();
    public void setIcon(boolean value) throws PropertyVetoException;
    public void moveToFront();

  
}
