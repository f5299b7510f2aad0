/*
 * Runs the game's front end on a Nokia full-screen canvas. A startup thread shows two logos and a
 * splash, then paint() draws whichever screen the byte screenState names, and keyPressed() moves a
 * cursor, edits settings and switches screens. The two methods share state through fields: the
 * draw methods set itemCount, menuBase and barPending while painting, and keyPressed reads them on
 * the next key. For that reason the key handler ends with repaint() and serviceRepaints(), so the
 * fields are current before another key arrives. backState holds the screen the right soft key
 * returns to, and while a hero portrait screen is up a second run of the same Runnable cycles
 * portrait frames every two seconds.
 */
package kof;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements Runnable
{
	/**
	 * screenImage holds the logo or splash that paint() centers during startup and exit;
	 * bulletImage is the cursor marker.
	 */
	Image screenImage = null, bulletImage = null;
	String title = null;
	int scratchInts[] = null;

	/**
	 * Selects the screen that paint() and keyPressed() handle: -1 main menu, 0 mode menu, 1 to 5
	 * the main menu's other entries, 50 hero select, 51 victory, 52 partner select, 53
	 * delete-records confirm, 54 exit confirm.
	 */
	public static byte screenState = -1;
	/**
	 * Screen the right soft key switches to; keyPressed resets it to -1 after using it.
	 */
	static byte backState = -1;

	/**
	 * Only ever filled with a solid colour in paint() and copied to the screen as background; its
	 * size is fixed when the canvas is built.
	 */
	Image backBuffer = Image.createImage(getWidth(), getHeight());

	Thread worker = null;
	/**
	 * Chooses the branch of run(): false runs the startup sequence, true the portrait loop.
	 */
	boolean animating = false;

	/**
	 * scrollable routes the up and down keys to page scrolling instead of the cursor; barPending
	 * is set by every bottom-bar draw and must be true for the right soft key to act.
	 */
	boolean scrollable = false,
				 barPending = false;
	/**
	 * scrollMax caps scrollPosition; scrollOffset is the pixel shift added to the first text row.
	 */
	int scrollMax = 0;
	int scrollOffset = 0;

	/**
	 * Set only on exit, so that paint() shows a white screen with the logo instead of a menu.
	 */
	boolean overlayMode = false;

	int unusedCounter = 0,
			unusedOffset = 0,
			baseIndex = 0,
			unusedRow = 0,
			selectedChar = -1;

	/**
	 * Rows are 20 pixels apart, and drawCursor derives a row's y from menuIndex and this spacing,
	 * so moving one row without the others misplaces the cursor.
	 */
	int row1Y = 20,
			row2Y = 40,
			row3Y = 60,
			row4Y = 80,
			row5Y = 100,
			row6Y = 120,
			row7Y = 140;

	Graphics screenGraphics = null;

	int spareIndex = 0;

	boolean loaded = false;

	int hintY = 190;

	private int cornerX[] =
					{
					0, getWidth(), getWidth(),
					0
	};
	private int cornerY[] =
					{
					0, 0, getHeight(), getHeight()
	};

	short spareShorts[] = null;

	int spareCounter = 0;
	int spareCounter2 = 0;
	int spareValue = 0;

	boolean assetsLoaded = false,
					 canDraw = false;
	int maxAlpha = 255,
			fadeStep = 0;

	int menuBottomY = 110;

	/**
	 * Cursor position as a row number counted from row1Y, so index 2 lands on row3Y; being static,
	 * it survives between canvases.
	 */
	static byte menuIndex = 0;

	/**
	 * Together these bound the cursor: it moves within menuBase to menuBase + itemCount - 1.
	 */
	int itemCount = 0;
	int menuBase = 0;

	Graphics offscreenGraphics = null;

	/**
	 * One frame list per hero; the portrait loop alternates between the two frame numbers in the
	 * highlighted hero's row.
	 */
	int animationFrames[][] =
					{
					{
					2, 4
	},
					{
					2, 4
	},
					{
					2, 4
	},
					{
					2, 4
	}
	};

	/**
	 * animationFrame is the sheet cell shown, animationIndex the position within the row's list,
	 * and animationRow the hero whose list is used, set by drawHeroPortrait.
	 */
	int animationFrame = 0;
	int animationIndex = 0;
	int animationRow = 0;
	int unusedIndex = 0;

	/**
	 * Tells the overlay paint to draw screenImage on top of the white background.
	 */
	boolean splashReady = false;

	/**
	 * Makes the intro sound play only on the first main-menu paint of this canvas.
	 */
	public boolean introPlayed = false;

	boolean enabled = true;
	/**
	 * While true, paint() draws only screenImage centered, with no menu.
	 */
	boolean showingSplash = true;
	boolean active = true;
	int scrollPosition = 0;

	/**
	 * Both assignments share one try, so a failure loading the bullet also leaves
	 * offscreenGraphics null; paint()'s catch then absorbs the errors that follow.
	 */
	MenuCanvas()
	{
		try
		{
			bulletImage = Image.createImage("/BulletPoint.png");
			offscreenGraphics = backBuffer.getGraphics();
		}
		catch(Exception e)
		{
			System.out.println("Cursor " + e);
		}
	}

	/**
	 * Runs in one of two modes picked by animating: startup ends by enabling menu drawing, and the
	 * portrait mode ends when animating is false or the screen leaves 50 to 52.
	 */
	public final void run()
	{
		// portrait animation on the hero select screen
		if(animating)
		{
			// Advances the portrait every 2 seconds, cycling through the frame list of the
			// highlighted hero, while a screen with a portrait (50, 51 or 52) is up.
			while(animating && screenState >= 50 && screenState <= 52)
			{
				// Example: each row is {2, 4}, so animationIndex goes 1, 0, 1, 0 and
				// animationFrame shows 4, 2, 4, 2.
				animationIndex++;

				// Wraps to 0 past the row's last entry, so a row of any length cycles.
				if(animationIndex > animationFrames[animationRow].length - 1)
				{
					animationIndex = 0;
				}

				animationFrame = animationFrames[animationRow][animationIndex];

				repaint();

				try
				{
					// Sleeps on this worker thread only, so key handling and painting keep
					// running.
					Thread.sleep(2000);
				}
				catch(Exception e)
				{
					System.out.println("Exception e: " + e);
				}
			}

			return;
		}
		else
		{

			// startup: show the logos and splash in turn, then enable the menu
			try
			{
				// Each image is set, repainted, then held for three seconds.
				showingSplash = true;
				loadDbiLogo();
				repaint();
				try
				{
					Thread.sleep(3000);
				}
				catch(Exception e)
				{
				}

				// A blank mutable image replaces the logo before the next one loads;
				// screenGraphics keeps drawing into this image even after screenImage is
				// reassigned later.
				screenImage = Image.createImage(getWidth(), getHeight());
				screenGraphics = screenImage.getGraphics();
				screenGraphics.setColor(0xFFFFFF);
				repaint();

				// Collection hint after dropping the first logo, before the next image is decoded.
				System.gc();

				loadSnkLogo();
				repaint();

				try
				{
					Thread.sleep(3000);
				}
				catch(Exception e)
				{
					System.out.println("Exception e: " + e);
				}

				loadSplashImage();
				repaint();

				try
				{
					Thread.sleep(3000);
				}
				catch(Exception e)
				{
					System.out.println("Exception e: " + e);
				}

				assetsLoaded = true;

				canDraw = true;

				if(!assetsLoaded)
				{
					screenImage = Image.createImage("/splash2.png");
					repaint();
				}
				else
				{
					// Clearing showingSplash while canDraw is set lets paint() reach the screen
					// switch; serviceRepaints() makes the first menu frame paint before run()
					// returns.
					showingSplash = false;
					loaded = true;
					repaint();
					serviceRepaints();
				}
			}
			catch(Throwable e)
			{
				// A failure before this point leaves showingSplash true, so paint() keeps showing
				// the current image instead of a menu.
				System.out.println("Exception e: " + e);
			}

		}

	}

	/**
	 * Loads the first logo and sets splashReady for the overlay paint. When screenImage already
	 * exists it first clears screenGraphics to white, which draws on the blank image made in
	 * run(), not on the image then held in screenImage.
	 */
	public final void loadDbiLogo()
	{
		try
		{
			if(screenImage != null)
			{
				screenGraphics.setColor(255, 255, 255);
				screenGraphics.fillRect(0, 0, getWidth(), getHeight());
			}

			screenImage = Image.createImage("/dbi_colour.png");
			splashReady = true;
		}
		catch(Exception e)
		{
			System.out.println("Exception e: " + e);
		}
	}

	public final void loadSnkLogo()
	{
		try
		{
			// On failure the previous image stays in screenImage and is shown instead.
			screenImage = Image.createImage("/snk_logo.png");
		}
		catch(Exception e)
		{
			System.out.println("Exception e: " + e);
		}
	}

	public final void loadSplashImage()
	{
		try
		{
			// On failure the previous image stays in screenImage and is shown instead.
			screenImage = Image.createImage("/splash.png");
		}
		catch(Exception e)
		{
			System.out.println("Exception e: " + e);
		}
	}

	public final void drawCursor(Graphics g)
	{
		int m = row2Y - row1Y;
		// Example: menuIndex 3 gives 20 + 3 * 20 = 80, the row4Y line; the bullets sit 7 pixels
		// lower, centered at x 25 and 156, one on each side of the label.
		int y = row1Y + (menuIndex * m);

		g.setClip(0, 0, getWidth(), getHeight());

		g.drawImage(bulletImage, 25, y + 7, Graphics.HCENTER | Graphics.VCENTER);
		g.drawImage(bulletImage, 156, y + 7, Graphics.HCENTER | Graphics.VCENTER);
	}

	public final void drawModeMenu(Graphics g)
	{
		try
		{
			// Sets its own state on each paint; screenState 0 also makes the bottom bar show the
			// back label.
			screenState = 0;
			backState = -1;

			// Centering assumes a fixed-width font: with a canvas width of 176 and charWidth 8,
			// the 11 characters start at (176 - 88) / 2 = 44.
			Kof.bigFont.drawText(g, "Elige juego",
												 (getWidth() - "Elige juego".length() * Kof.bigFont.charWidth) / 2, row1Y, 0x14);

			Kof.bigFont.drawText(g, "Modo normal",
												 (getWidth() - "Modo normal".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);

			// Must stay after backState: this paint resets both state fields, so back from the
			// mode menu returns to the main menu.
			itemCount = 1;

			// Double mode becomes selectable once Terry has won at least once. Otherwise
			// itemCount 1 keeps the cursor on the normal row.
			if(Kof.terryWins >= 1)
			{
				itemCount = 2;

				Kof.bigFont.drawText(g, "Modo doble",
													 (getWidth() - "Modo doble".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);
			}
			else
			{
				Kof.bigFont.drawText(g, "???",
													 (getWidth() - "???".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);
			}

			drawBottomBar(g, true, true);

			// Base 2 matches the rows: indices 2 and 3 put the cursor on row3Y and row4Y, and
			// keyPressed reads 3 as double mode.
			menuBase = 2;
			drawCursor(g);
		}
		catch(Throwable t)
		{}
	}

	/**
	 * Partner select for double mode: the hero picked first shows "Elegido" in place of its name,
	 * all four heroes are listed whatever the unlocks, and the cursor covers indices 2 to 5.
	 */
	public final void drawSecondHeroSelect(Graphics g)
	{
		Kof.bigFont.drawText(g, "ELIGE HÉROE",
											 (getWidth() - "ELIGE HÉROE".length() * Kof.bigFont.charWidth) / 2, row1Y, 0x14);

		if(selectedChar == 0)
		{
			Kof.bigFont.drawText(g, "Elegido",
												 (getWidth() - "Elegido".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);
		}
		else
		{
			Kof.bigFont.drawText(g, "Kyo",
												 (getWidth() - "Kyo".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);
		}

		if(selectedChar == 1)
		{
			Kof.bigFont.drawText(g, "Elegido",
												 (getWidth() - "Elegido".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);
		}
		else
		{
			Kof.bigFont.drawText(g, "Athena",
												 (getWidth() - "Athena".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);
		}

		if(selectedChar == 2)
		{
			Kof.bigFont.drawText(g, "Elegido",
												 (getWidth() - "Elegido".length() * Kof.bigFont.charWidth) / 2, row5Y, 0x14);
		}
		else
		{
			Kof.bigFont.drawText(g, "Mai",
												 (getWidth() - "Mai".length() * Kof.bigFont.charWidth) / 2, row5Y, 0x14);
		}

		if(selectedChar == 3)
		{
			Kof.bigFont.drawText(g, "Elegido",
												 (getWidth() - "Elegido".length() * Kof.bigFont.charWidth) / 2, row6Y, 0x14);
		}
		else
		{
			Kof.bigFont.drawText(g, "Terry",
												 (getWidth() - "Terry".length() * Kof.bigFont.charWidth) / 2, row6Y, 0x14);
		}

		menuBase = 2;
		itemCount = 4;

		// Maps cursor rows 2 to 5 to hero indices 0 to 3; any other value keeps 0.
		int index = 0;

		switch(menuIndex)
		{
			default:
				break;

			case 2:
				index = 0;
				break;

			case 3:
				index = 1;
				break;

			case 4:
				index = 2;
				break;

			case 5:
				index = 3;
				break;

		}

		drawHeroPortrait(g, index);
		drawCursor(g);
		drawBottomBar(g, true, true);
	}

	/**
	 * Kyo and Athena are always selectable, Mai needs a win with each of them, and Terry needs a
	 * Mai win; locked rows show "???". With no wins itemCount is 2, so the cursor stops at index
	 * 3, Athena.
	 */
	public final void drawHeroSelect(Graphics g)
	{
		Kof.bigFont.drawText(g, "ELIGE HÉROE",
											 (getWidth() - "ELIGE HÉROE".length() * Kof.bigFont.charWidth) / 2, row1Y, 0x14);

		Kof.bigFont.drawText(g, "Kyo",
											 (getWidth() - "Kyo".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);

		Kof.bigFont.drawText(g, "Athena",
											 (getWidth() - "Athena".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);

		itemCount = 2;

		if(Kof.kyoWins >= 1 && Kof.athenaWins >= 1)
		{
			Kof.bigFont.drawText(g, "Mai",
													(getWidth() - "Mai".length() * Kof.bigFont.charWidth) / 2, row5Y, 0x14);
			itemCount = 3;
		}
		else
		{
			Kof.bigFont.drawText(g, "???",
													(getWidth() - "???".length() * Kof.bigFont.charWidth) / 2, row5Y, 0x14);
		}

		if(Kof.maiWins >= 1)
		{
			Kof.bigFont.drawText(g, "Terry",
													(getWidth() - "Terry".length() * Kof.bigFont.charWidth) / 2, row6Y, 0x14);
			itemCount = 4;
		}
		else
		{
			Kof.bigFont.drawText(g, "???",
													(getWidth() - "???".length() * Kof.bigFont.charWidth) / 2, row6Y, 0x14);
		}

		menuBase = 2;

		int index = 0;

		switch(menuIndex)
		{
			default:
				break;

			case 2:                         //KYO
				index = 0;
				break;

			case 3:                         //ATHENA
				index = 1;
				break;

			case 4:                         //MAI
				index = 2;
				break;

			case 5:                         //TERRY
				index = 3;
				break;
		}

		drawHeroPortrait(g, index);
		drawCursor(g);
		drawBottomBar(g, true, true);
	}

	/**
	 * Sets animationRow so the portrait loop follows this hero, then draws one 50x50 cell of the
	 * sheet named after the lower-cased character name. The cell offset passed is x (6 - frame %
	 * 7) * 50 and y (frame / 7) * 50, so frame 2 uses x 200, y 0 and frame 4 uses x 100, y 0; the
	 * destination is x width / 2 - 25, y height - 70.
	 */
	private final void drawHeroPortrait(Graphics g, int index)
	{
		try
		{
			animationRow = index;

			// The sheet is loaded into Stage.sprites again on every paint.
			String path = "/KOF_" + Kof.instance.characterNames[index].toLowerCase() + "_50x50.png";
			Stage.sprites[index][0] = Stage.loadImage(path);
			Stage.drawSprite(g, Stage.sprites[index][0], 50, 50,
														 (6 - (animationFrame % 7)) * 50,
														 (animationFrame / 7) * 50,
														 (getWidth() / 2) - 25, getHeight() - 20 - 50,
														 0);
		}
		catch(Exception e)
		{
			System.out.println("Exception e: " + e);
		}
	}

	/**
	 * Also resets scrolling so help and about start at the top next time. screenState -1 is set
	 * before the bottom bar draws, which makes the right label SALIR.
	 */
	public final void drawMainMenu(Graphics g)
	{
		try
		{

			scrollMax = 0;
			scrollOffset = 0;
			scrollPosition = 0;

			scrollable = false;

			if(!introPlayed)
			{
				Kof.playSound(Stage.introSound, 1);

				introPlayed = true;
			}

			screenState = -1;

			Kof.bigFont.drawText(g, "Jugar",
												 (getWidth() - "Jugar".length() * Kof.bigFont.charWidth) / 2, row1Y, 0x14);

			Kof.bigFont.drawText(g, "Config.", (getWidth() - "Config.".length() * Kof.bigFont.charWidth) / 2, row2Y, 0x14);

			Kof.bigFont.drawText(g, "Records", (getWidth() - "Records".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);

			Kof.bigFont.drawText(g, "Ayuda", (getWidth() - "Ayuda".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);

			Kof.bigFont.drawText(g, "CRÉDITOS", (getWidth() - "CRÉDITOS".length() * Kof.bigFont.charWidth) / 2, row5Y, 0x14);

			Kof.bigFont.drawText(g, "Acerca de",
												 (getWidth() - "Acerca de".length() * Kof.bigFont.charWidth) / 2, row6Y, 0x14);

			Kof.bigFont.drawText(g, "Salir", (getWidth() - "Salir".length() * Kof.bigFont.charWidth) / 2, row7Y, 0x14);

			// Seven items from base 0 give indices 0 to 6; keyPressed treats index 6 as exit and
			// index 0 as play.
			itemCount = 7;

			menuBase = 0;

			drawCursor(g);

			drawBottomBar(g, true, false);
		}
		catch(Throwable t)
		{}
	}

	public final void drawRecords(Graphics g)
	{
		try
		{
			// x is computed from the full string including the count, so "Mai  3" is centered as
			// six characters.
			Kof.bigFont.drawText(g, "Mai  " + Kof.maiWins,
												 (getWidth() - ("Mai  " + Kof.maiWins).length() * Kof.bigFont.charWidth) / 2, row1Y,
												 0x14);

			Kof.bigFont.drawText(g, "Athena  " + Kof.athenaWins,
												 (getWidth() - ("Athena  " + Kof.athenaWins).length() * Kof.bigFont.charWidth) / 2, row2Y,
												 0x14);

			Kof.bigFont.drawText(g, "Terry  " + Kof.terryWins,
												 (getWidth() - ("Terry  " + Kof.terryWins).length() * Kof.bigFont.charWidth) / 2, row3Y,
												 0x14);

			Kof.bigFont.drawText(g, "Kyo  " + Kof.kyoWins,
												 (getWidth() - ("Kyo  " + Kof.kyoWins).length() * Kof.bigFont.charWidth) / 2, row4Y,
												 0x14);

			Kof.bigFont.drawText(g, "Rest.",
												 (getWidth() - "Rest.".length() * Kof.bigFont.charWidth) / 2, row7Y, 0x14);

			// Parks the cursor on the row7Y reset line (20 + 6 * 20 = 140); up and down change
			// menuIndex, but the next paint sets it back.
			menuIndex = 6;

			drawCursor(g);
			drawBottomBar(g, true, true);
		}
		catch(Throwable t)
		{}
	}

	public final void drawDeleteConfirm(Graphics g)
	{
		try
		{
			Kof.bigFont.drawText(g, "¿Elim. record?",
												 (getWidth() - "¿Elim. record?".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);

			// drawChoiceBar takes the right label first, so NO goes on the right, backing out
			// through backState, and SÍ on the left, confirming via the left soft or select key.
			drawChoiceBar(g, "NO", "SÍ", true, true);
		}
		catch(Throwable t)
		{}
	}

	public final void drawExitConfirm(Graphics g)
	{
		try
		{
			Kof.bigFont.drawText(g, "¿SALIR?",
												 (getWidth() - "¿SALIR?".length() * Kof.bigFont.charWidth) / 2, row3Y, 0x14);

			// Same bar as the delete confirm: SÍ confirms exit, NO returns to the main menu
			// through backState -1.
			drawChoiceBar(g, "NO", "SÍ", true, true);
		}
		catch(Throwable t)
		{}
	}

	public final void drawHelp(Graphics g)

	{
		g.setClip(0, 0, getWidth(), getHeight());

		scrollable = true;

		int rowY = 0;

		// Each drawRow returns the y for the next row, so only the first row gets scrollOffset and
		// the rest follow it.
		rowY = drawRow(g, "OBJETIVO", rowY + scrollOffset);
		rowY = drawRow(g, "¡Derrota a todos para convertirte en King of Fighters!", rowY);
		rowY = drawRow(g, "MODOS", rowY);
		rowY = drawRow(g, "Gana y ACCEDERÁS a opciones y contrincantes adicionales", rowY);
		rowY = drawRow(g, "MANDOS", rowY);
		rowY = drawRow(g, "Salto: joystick ARRIBA o la tecla 2", rowY);
		rowY = drawRow(g, "Moverse a la izquierda: joystick IZQUIERDA o la tecla 4", rowY);
		rowY = drawRow(g, "Moverse a la derecha: joystick DERECHA o la tecla 6", rowY);
		rowY = drawRow(g, "Bloqueo bajo: joystick ABAJO o la tecla 8", rowY);
		rowY = drawRow(g, "Disparar: PULSA joystick o la tecla 5", rowY);
		rowY = drawRow(g, "Pulsa 0 para hacer una pausa.", rowY);
		rowY = drawRow(g, "El joystick no puede ejecutar movimientos en diagonal ", rowY);
		rowY = drawRow(g, "ABAJO, ABAJO: Patada", rowY);
		rowY = drawRow(g, "ARRIBA, DERECHA: Saltar a derecha", rowY);
		rowY = drawRow(g, "ARRIBA, IZQUIERDA: Saltar a izquierda", rowY);
		rowY = drawRow(g, "Ataques especiales", rowY);
		rowY = drawRow(g, "ABAJO, DERECHA, DISPARO: Especial 1", rowY);
		rowY = drawRow(g, "ABAJO, IZQUIERDA, DISPARO: Especial 2", rowY);
		rowY = drawRow(g, "SALT., ABAJO, DISP.: Esp. 2, Mai, aire", rowY);
		rowY = drawRow(g, "ABAJO, DERECHA, ABAJO, DERECHA, DISP - SÚPER ataque (requiere bloqueo BAJO) ", rowY);
		drawRow(g, "", rowY);

		drawBottomBar(g, false, true);

		// Allows five page steps down.
		scrollMax = 5;

		barPending = true;
	}

	public final void drawCredits(Graphics g)
	{
		int rowY = 0;

		// Sets neither scrollable nor scrollMax, so the values the main menu paint left off still
		// apply and up and down move menuIndex instead.
		rowY = drawRow(g, "Desarr. por Pixelforja Inc.", rowY + scrollOffset);
		rowY = drawRow(g, "Leo Navarro - Ingeniero", rowY);
		rowY = drawRow(g, "Sam Ortega - Artista", rowY);
		rowY = drawRow(g, "Alex Ramos - Productor", rowY);
		drawRow(g, "CRÉDITOS", rowY);

		drawBottomBar(g, false, true);

		barPending = true;
	}

	public final void drawAbout(Graphics g)
	{

		g.setClip(0, 0, getWidth(), getHeight());

		int rowY = 0;

		scrollable = true;

		rowY = drawRow(g, "KOF (TM) - Muestra Corp. 2001-2002", rowY + scrollOffset);
		rowY = drawRow(g, "Todos los derechos reservados.", rowY);
		rowY = drawRow(g, "King of Fighters Mobile", rowY);
		rowY = drawRow(g, "Producido por Arcadia Movil Ltd.", rowY);
		rowY = drawRow(g, "Desarrollado por Pixelforja Inc.", rowY);
		rowY = drawRow(g, "Asist.: soporte@arcadia", rowY);
		// the second half of the address goes one line up, next to the first half
		rowY = drawRow(g, "movil.example ", rowY - Kof.bigFont.lineHeight);
		drawRow(g, "VERSIÓN 0.1.5", rowY);

		barPending = true;

		drawBottomBar(g, false, true);

		// Allows one page step down.
		scrollMax = 1;
	}

	/**
	 * Callers use the font's returned y as the start of the next row.
	 */
	public final int drawRow(Graphics g, String text, int rowY)
	{
		return Kof.bigFont.drawLine(g, text, rowY);
	}

	private final void drawVictory(Graphics g)
	{
		try
		{
			// backState -1 makes the right key return to the main menu; select does the same in
			// keyPressed.
			backState = -1;

			Kof.bigFont.drawTextAt(g, "¡ENHORABUENA!",
												 (getWidth() - "¡ENHORABUENA!".length() * Kof.bigFont.charWidth) / 2, 35);

			// These lines use fixed y values 35, 65 and 85 rather than the row fields.
			Kof.bigFont.drawTextAt(g, "¡ERES", (getWidth() - "¡ERES".length() * Kof.bigFont.charWidth) / 2, 65);

			Kof.bigFont.drawTextAt(g, "KING OF FIGHTERS!",
												 (getWidth() - "KING OF FIGHTERS!".length() * Kof.bigFont.charWidth) / 2, 85);

			// Shows the portrait of the hero in Stage.p1Char.
			drawHeroPortrait(g, Stage.p1Char);

			drawBottomBar(g, false, true);
		}
		catch(Throwable t)
		{
			System.out.println("Exception e: " + t);
		}
	}

	public final void drawOptions(Graphics g)
	{
		try
		{
			// Each row shows a label plus the current entry of a Stage table indexed by a Kof
			// setting that keyPressed cycles.
			Kof.bigFont.drawText(g, "NIVEL " + Stage.difficultyNames[Kof.difficulty],
												 (getWidth() -
													("NIVEL " + Stage.difficultyNames[Kof.difficulty]).length() *
													Kof.bigFont.charWidth) / 2, row1Y, 0x14);

			Kof.bigFont.drawText(g, "TIEMPO " + Stage.timeOptions[Kof.timeIndex],
												 (getWidth() -
													("TIEMPO " + Stage.timeOptions[Kof.timeIndex]).length() *
													Kof.bigFont.charWidth) / 2, row2Y, 0x14);

			Kof.bigFont.drawText(g, "ASALT. " + Stage.roundOptions[Kof.roundsIndex],
												 (getWidth() -
													("ASALT. " + Stage.roundOptions[Kof.roundsIndex]).length() * Kof.bigFont.charWidth) / 2,
												 row3Y, 0x14);

			if(Kof.soundDisabled)
			{
				Kof.bigFont.drawText(g, "SONIDO SIN",
													 (getWidth() - "SONIDO SIN".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);
			}
			else
			{
				Kof.bigFont.drawText(g, "SONIDO CON",
													 (getWidth() - "SONIDO CON".length() * Kof.bigFont.charWidth) / 2, row4Y, 0x14);
			}

			// menuBase is not set here, so it keeps the 0 left by the main menu paint, giving
			// cursor indices 0 to 3.
			itemCount = 4;

			drawCursor(g);
			drawBottomBar(g, true, true);
		}
		catch(Throwable t)
		{
			System.out.println("Exception e: " + t);
		}
	}

	public final void drawBottomBar(Graphics g, boolean showLeft, boolean showRight)
	{
		g.setColor(0, 0, 0);
		// Black strip one font line tall along the bottom edge.
		g.fillRect(0, getHeight() - Kof.bigFont.lineHeight, getWidth(), Kof.bigFont.lineHeight);

		// This flag is what lets the right soft key act.
		barPending = true;

		if(showRight)
		{
			if(screenState == -1)
			{
				Kof.bigFont.drawTextAt(g, "SALIR",
													 getWidth() - "SALIR".length() * Kof.bigFont.charWidth,
													 getHeight() - Kof.bigFont.lineHeight);
			}
			else
			{
				// Right-aligned by the width of "SALIR", so both right labels start at the same x.
				Kof.bigFont.drawTextAt(g, "Atr.",
													 getWidth() - "SALIR".length() * Kof.bigFont.charWidth,
													 getHeight() - Kof.bigFont.lineHeight);
			}
		}

		if(showLeft)
		{
			Kof.bigFont.drawTextAt(g, "Elegir", 0, getHeight() - Kof.bigFont.lineHeight);
		}
	}

	/**
	 * right is drawn at the right edge and left at x 0. showRight controls the right label
	 * and showLeft the left one.
	 */
	public final void drawChoiceBar(Graphics g, String right, String left, boolean showLeft, boolean showRight)
	{
		// Grey strip, unlike the black one in drawBottomBar.
		g.setColor(192, 191, 193);
		g.fillRect(0, getHeight() - Kof.bigFont.lineHeight, getWidth(), Kof.bigFont.lineHeight);

		barPending = true;

		if(showRight)
		{
			Kof.bigFont.drawTextAt(g, right, getWidth() - right.length() * Kof.bigFont.charWidth,
												 getHeight() - Kof.bigFont.lineHeight);
		}

		if(showLeft)
		{
			Kof.bigFont.drawTextAt(g, left, 0, getHeight() - Kof.bigFont.lineHeight);
		}
	}

	/**
	 * Splash and overlay modes return early; otherwise the back buffer is cleared black and copied
	 * as background, then the current screen draws straight onto g. Menus appear only once canDraw
	 * is set at the end of startup.
	 */
	public final void paint(Graphics g)
	{
		try
		{
			synchronized(g)
			{
				// Nothing is drawn until the first logo has loaded.
				if(screenImage == null)
				{
					return;
				}

				if(showingSplash)
				{
					g.drawImage(screenImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					return;
				}

				if(overlayMode)
				{
					offscreenGraphics.setColor(255, 255, 255);
					offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());

					g.drawImage(backBuffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

					if(splashReady)
					{
						g.drawImage(screenImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
					}

					return;
				}
				else
				{
					offscreenGraphics.setColor(0, 0, 0);
					offscreenGraphics.fillRect(0, 0, getWidth(), getHeight());

					g.drawImage(backBuffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			if(canDraw)
			{

				// A state without a case draws only the black background.
				switch(screenState)
				{
					case -1:

						drawMainMenu(g);

						break;

					case 0:
						drawModeMenu(g);

						break;

					case 1:
						drawOptions(g);
						break;

					case 2:
						drawRecords(g);
						break;

					case 3:
						drawHelp(g);

						break;

					case 4:
						drawCredits(g);

						break;

					case 5:
						drawAbout(g);
						break;

					case 50:
						drawHeroSelect(g);
						break;

					case 51:
						drawVictory(g);
						break;

					case 52:
						drawSecondHeroSelect(g);
						break;

					case 53:
						drawDeleteConfirm(g);
						break;

					case 54:
						drawExitConfirm(g);
						break;
				}

			}
		}
		catch(Throwable e)
		{
			System.out.println("Exception e: " + e);
		}
	}

	/**
	 * Key codes -7, -6, -5, -2 and -1 are handled; others only repaint. The final synchronous
	 * repaint refreshes the cursor limits the next key reads.
	 */
	public final void keyPressed(int keyCode)
	{
		try
		{
			System.out.println("key: " + keyCode);

			switch(keyCode)
			{

				// right soft key: back to the previous screen
				case -7:
					scrollMax = 0;
					scrollable = false;
					scrollOffset = 0;

					// Acts only after a bottom bar has been drawn, then clears the flag, so a
					// second press before the next paint does nothing.
					if(barPending)
					{
						barPending = false;
						scrollable = false;

						// Going back from a hero screen lands on the mode menu, whose rows start
						// at index 2.
						if(screenState != 50 && screenState != 52)
						{
							menuIndex = 0;
						}
						else
						{
							menuIndex = 2;
						}

						if(screenState == 1)
						{
							// Leaving options saves through Kof.saveRecords.
							Kof.saveRecords();
						}

						// Example: from hero select, backState 0 returns to the mode menu; on the
						// main menu backState is -1, so the screen does not change.
						screenState = backState;
						backState = -1;
					}

					break;

				// left soft key and select
				case -6:
				case -5:
					switch(screenState)
					{
						case -1:

							// The last item, index 6 when itemCount is 7, opens the exit confirm.
							if(menuIndex == itemCount - 1)
							{
								screenState = 54;
								backState = -1;
								break;
							}

							// Index 0 opens the mode menu with the cursor on its first row;
							// indices 1 to 5 are the screen numbers themselves, so 3 opens help.
							if(menuIndex == 0)
							{
								screenState = menuIndex;
								menuIndex = 2;
							}
							else
							{
								screenState = menuIndex;
								backState = -1;
								menuIndex = 0;
							}
							break;

						case 0:

							// Index 3 is the double-mode row, reachable only when itemCount is 2.
							if(menuIndex == 3)
							{
								Stage.teamMode = true;
							}
							else
							{
								Stage.teamMode = false;
							}

							// Starts the portrait thread; backState 0 sends the right key back to
							// the mode menu.
							screenState = 50;
							backState = 0;
							menuIndex = 2;
							animating = true;
							worker = new Thread(this);
							worker.start();
							break;

						case 1:

							if(menuIndex == 0)
							{
								Kof.difficulty++;

								// Each setting wraps within its table's range: difficulty 0..1,
								// timeIndex 0..3 indexes timeOptions, roundsIndex 0..2 indexes
								// roundOptions. A longer table needs a new upper bound here too.
								if(Kof.difficulty > 1)
								{
									Kof.difficulty = 0;
								}
								break;
							}

							if(menuIndex == 1)
							{
								Kof.timeIndex++;

								if(Kof.timeIndex > 3)
								{
									Kof.timeIndex = 0;
								}
								break;
							}

							if(menuIndex == 2)
							{
								Kof.roundsIndex++;

								if(Kof.roundsIndex > 2)
								{
									Kof.roundsIndex = 0;
								}
								break;
							}

							if(menuIndex == 3)
							{
								Kof.soundDisabled = !Kof.soundDisabled;
								break;
							}

							// Reached only with a cursor index outside 0 to 3.
							screenState = -1;
							menuIndex = 0;
							break;

						case 2:
							// backState 2 makes NO return to records.
							screenState = 53;
							backState = 2;
							menuIndex = 0;
							break;

						case 50:
						{
							System.out.println("choose char");

							int index;

							// Same row-to-hero mapping as the draw methods: 2 Kyo, 3 Athena, 4
							// Mai, any other index Terry.
							if(menuIndex == 2)
							{
								index = 0;
							}
							else if(menuIndex == 3)
							{
								index = 1;
							}
							else if(menuIndex == 4)
							{
								index = 2;
							}
							else
							{
								index = 3;
							}

							// Dropping the reference does not stop the thread; its loop runs until
							// animating is false or screenState leaves 50 to 52.
							worker = null;
							System.gc();

							if(!Stage.teamMode)
							{
								Kof.startRound(index);
								break;
							}

							// Double mode remembers the first hero and asks for a partner;
							// backState stays 0.
							selectedChar = index;
							screenState = 52;
							break;
						}

						case 51:
							screenState = -1;
							menuIndex = 0;
							break;

						case 52:
						{
							int index = -1;

							// A row matching the first hero leaves index at -1, so nothing starts.
							switch(menuIndex)
							{
								case 2:                         //KYO
									if(selectedChar != 0)
									{
										System.out.println("Choose KYO");
										index = 0;
									}
									break;

								case 3:                         //ATHENA
									if(selectedChar != 1)
									{
										index = 1;
									}
									break;

								case 4:                         //MAI
									if(selectedChar != 2)
									{
										index = 2;
									}
									break;

								case 5:                         //TERRY
								default:
									if(selectedChar != 3)
									{
										index = 3;
									}
									break;
							}

							if(index != -1)
							{
								System.out.println("run Tag game 1:" + selectedChar + " 2:" + index);

								worker = null;
								System.gc();

								Kof.startMatch(selectedChar, index);
							}

							break;
						}

						//CONFIRM DELETE RECORDS
						case 53:

							// Zeroing all four win counts also relocks Mai, Terry and double mode.
							Kof.maiWins = 0;
							Kof.kyoWins = 0;
							Kof.athenaWins = 0;
							Kof.terryWins = 0;

							Kof.saveRecords();

							// Back on records with backState -1, so the right key then returns to
							// the main menu.
							screenState = 2;
							backState = -1;

							break;

						//CONFIRM EXIT
						case 54:

							// overlayMode plus loadDbiLogo make paint() show the logo on white,
							// and serviceRepaints forces that paint before the three-second wait,
							// which holds the key-handling thread until the app is destroyed.
							overlayMode = true;

							loadDbiLogo();

							repaint();
							serviceRepaints();

							try
							{
								Thread.sleep(3000);
							}
							catch(Exception e)
							{}

							Kof.instance.destroyApp(true);

							break;

						default:

							break;
					}

					break;

				//DOWN
				case -2:

					System.out.println("scroll Down");

					if(scrollable)
					{
						System.out.println("scroll screen");

						if(scrollPosition < scrollMax)
						{
							scrollPosition++;
							// Each step moves the text by the canvas height minus 30; with a
							// height of 208 that is 178 pixels, so help's five steps reach an
							// offset of -890.
							scrollOffset -= getHeight() - 30;
						}
					}
					else
					{
						System.out.println("not scroll screen");

						// Example: on the main menu, base 0 and itemCount 7 stop the cursor at 6.
						if(menuIndex < menuBase + itemCount - 1)
						{
							menuIndex++;

							if(screenState == 50)
							{
								animating = true;
							}
						}
					}

					break;

				//UP
				case -1:

					System.out.println("scroll up");

					if(scrollable)
					{
						System.out.println("Scroll screen");

						if(scrollPosition > 0)
						{
							scrollPosition--;
							scrollOffset += getHeight() - 30;
						}
					}
					else
					{
						System.out.println("not scroll screen");

						// Up stops at menuBase, which is 2 on the hero screens.
						if(menuIndex > menuBase)
						{
							menuIndex--;

							if(screenState == 50)
							{
								animating = true;
							}
						}
					}

					break;

				default:

					break;
			}

			repaint();
			serviceRepaints();
		}
		catch(Throwable e)
		{
			// Any error is printed and the key is dropped without a repaint.
			e.printStackTrace();
			System.out.println("MENU: key press: " + e);
		}
	}

}
