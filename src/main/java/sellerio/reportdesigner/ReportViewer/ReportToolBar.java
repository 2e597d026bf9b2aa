/*
 * Four-button page navigation bar for a report canvas: each button moves the canvas, then the bar
 * repaints it and recomputes which buttons are enabled.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ReportToolBar extends  CPanel
                  implements ActionListener
{
   private CButton 			firstPageBut, lastPageBut, prevPageBut, nextPageBut; 
   private ReportCanvas 	reportCanvas;
   
   
   public ReportToolBar( ReportCanvas reportCanvas )
   {
   			super();
			this.reportCanvas = reportCanvas;
			setLayout(new GridLayout( 1, 4, 0,0  ));
			
			firstPageBut = new CButton("<< First");
			firstPageBut.addActionListener( this );
			
			prevPageBut = new CButton("< Previous");
			prevPageBut.addActionListener( this );
			
			nextPageBut = new CButton("Next >");
			nextPageBut.addActionListener( this );
			
			lastPageBut = new CButton("Last >>");
			lastPageBut.addActionListener( this );
			

			add( firstPageBut );
			add( prevPageBut );
			add( nextPageBut );
			add( lastPageBut );
			
			setEnabled();
   }
   
   
   /**
    * First and Last are always enabled, while Previous and Next follow the canvas's available-page
    * checks, so this must run again after every move.
    */
   public void setEnabled()
   {
   			lastPageBut.setEnabled( true );
			nextPageBut.setEnabled( reportCanvas.isNextAvailPageEnabled() );
			prevPageBut.setEnabled( reportCanvas.isPrevAvailPageEnabled() );
			firstPageBut.setEnabled( true );
			
   }
   
   public void actionPerformed( ActionEvent e )
   {
   			Object source = e.getSource();
			
			if( source == firstPageBut ) {
			
			 	// Page and section are both reset, so the view starts at the very beginning.
			 	reportCanvas.setPage( 1 );
				reportCanvas.setSection( 1 );
			 
			 
			} else if ( source == lastPageBut ) {
			
				// Jumps to the last page and the last section together.
				reportCanvas.setPage( reportCanvas.getTotalPages() );				
				reportCanvas.setSection( reportCanvas.getTotalSections() );
			
			} else if ( source == prevPageBut ) {
			
			 	reportCanvas.goToPreviousAvailPage();
			 
			} else if ( source == nextPageBut ) {
			
			 	reportCanvas.goToNextAvailPage();
			}

			
			reportCanvas.repaint();
			// Recomputed after the move, because the new position decides whether Previous and
			// Next still apply.
			setEnabled();
			
   }
   

}
