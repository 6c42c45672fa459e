/*
 * Reads a key=value text resource into a table, then builds a Car or a MazeLevel from its numbers,
 * strings and comma-separated matrices. Each public load method calls loadEntries first and ends
 * with release, so the table exists only during one load. All reads go through getInt and
 * getString, which lower-case the key, and a missing key does not stop a load: it gives -1 or a
 * placeholder text. loadLevel relies on that -1 for optional passer keys, reads the stage index
 * from GameScene and picks a check point set and a key position at random.
 */
package com.al.VGirl3.driving;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

public class LevelLoader {
	
	/**
	 * Maps lower-cased keys to trimmed values, and is null after release.
	 */
	private Hashtable entries; 
    private final String missingText = "not defined";
    
	/**
	 * A missing key yields -1 because the exception is caught at once. A present but non-numeric
	 * value makes parseInt throw NumberFormatException.
	 */
	private int getInt(String key) {
		String value = null;
		value = (String)entries.get(key.toLowerCase());
        if (value != null) {
            return Integer.parseInt(value);
        } else {
        	try {
        		throw new IOException("Key '" + key + "' not defined in localization.txt");
        	} catch (IOException ex) {
        		return -1;
        	}
        } 
	}
	
	/**
	 * Returns missingText rather than null for an absent key.
	 */
	private String getString(String key) {
		String value = null;
		value = (String)entries.get(key.toLowerCase());
        if (value != null) {
            return value;
        } else {
        	try {
        		throw new IOException("Key '" + key + "' not defined in localization.txt");
        	} catch (IOException ex) {
        		return missingText;
        	}
        } 
    }
	
	/**
	 * Reads the resource one byte at a time, casting each byte to a char, and ends a line only at
	 * a newline byte, so an entry on a final line with no newline is not stored. trim drops a
	 * carriage return. A kept line must not start with '#', must be longer than two characters and
	 * must contain '='. The key is the text before the first '=', so a value may hold further '='
	 * signs. A repeated key keeps its last value.
	 */
	private void loadEntries(String config) {
		entries = new Hashtable();
        String line;
        InputStream storage = null;
        
        boolean done = false;
        
        try {
        	storage = getClass().getResourceAsStream(config);
        	
             byte[] data = new byte[1];
             StringBuffer lineBuffer = new StringBuffer();

             while (!done) {
                 if (storage.read(data) != -1) {
                     if (data[0] == 10) {
                         // Trim the finished line
                         line = lineBuffer.toString().trim();
                         // If line starts with '#' then omit it
                         if (!line.startsWith("#")
                                 && line.length() > 2
                                 && line.indexOf('=') != -1) {
                             String entry = line.substring(0,
                                     line.indexOf('=')).trim().toLowerCase();
                             String value = line.substring(
                                     line.indexOf('=') + 1).trim();
                             entries.put(entry, value);
                         }
                         
                         lineBuffer.setLength(0);
                     } else {
                         lineBuffer.append((char) data[0]);
                     }
                 } else {
                     done = true;
                 }
             }
        } catch (IOException exc) {           
        } finally {
        	try{
        		storage.close();
        	} catch (IOException e) {}
        }
	}
	
	/**
	 * Expects 16 frames: 64 image numbers (four per frame), 32 centre numbers (two per frame) and
	 * 128 corner numbers (four x,y points per frame). Each list is read in row order.
	 */
	public Car loadCarConfig(String txt) {
		loadEntries("/"+txt+".txt");
		
		int maxLv = getInt("speed max level");
		int lvStep = getInt("speed per level");
		String imgURL = getString("car image");
		
		String imageMatrix = getString("matrix of car image");
		String centre = getString("matrix of car centre");
		String cornerMatrix = getString("matrix of car corner");
		
		byte dr = (byte)getInt("direction");
		int x = getInt("x");
		int y = getInt("y");
		
		int rows = 16;
		
		int[][] frameRects = new int[rows][4];
		int[][] centroids = new int[rows][2];
		int[][][] corners = new int[rows][4][2];
		
		int data = 0;
		int lastIndex = 0;
		
		// comma separated values; the last value has no trailing comma
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < 4; j++) {
				// If a comma is missing before the final value, indexOf returns -1 and substring
				// throws.
				data = imageMatrix.indexOf(",", lastIndex);
				if (i == rows - 1 && j == 3) {
					frameRects[i][j] = Integer.parseInt(imageMatrix.substring(lastIndex).trim());
				} else {
					frameRects[i][j] = Integer.parseInt(imageMatrix.substring(lastIndex, data).trim());
					lastIndex = data + 1;
				}	
			}
		}
		
		lastIndex = 0;
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < 2; j++) {
				data = centre.indexOf(",", lastIndex);
				if (i == rows - 1 && j == 1) {
					centroids[i][j] = Integer.parseInt(centre.substring(lastIndex).trim());
				} else {
					centroids[i][j] = Integer.parseInt(centre.substring(lastIndex, data).trim());
					lastIndex = data + 1;
				}
			}
		}
		
		lastIndex = 0;
		for(int i = 0; i < rows; i++) {
			for(int j = 0; j < 4; j++) {
				for(int k = 0; k < 2; k++) {
					data = cornerMatrix.indexOf(",", lastIndex);
					if (i == rows - 1 && j == 3 && k == 1) {
						corners[i][j][k] = Integer.parseInt(cornerMatrix.substring(lastIndex).trim());
					} else {
						corners[i][j][k] = Integer.parseInt(cornerMatrix.substring(lastIndex, data).trim());
						lastIndex = data + 1;
					}	
				}
			}
		}
		
		Car prop = new Car(maxLv, lvStep, imgURL, frameRects, centroids, corners, dr, x, y);
		// Drops the table before returning; the Car keeps the parsed arrays.
		release();
		return prop;
	}
	
	/**
	 * Parses, in this order, the tile map, road tiles, road work pairs, passers, buildings, check
	 * points, mirror buildings, key and npc cars, then passes them all with the given car to
	 * MazeLevel. Each matrix is read as in loadCarConfig, and the floor plan holds row*col tile
	 * numbers in row-major order.
	 */
	public MazeLevel loadLevel(String textfile, Car car) {
		loadEntries("/"+textfile+".txt");
		
		// map
		int row = getInt("number of row");
		int col = getInt("number of column");
		int w = getInt("width of tile");
		int h = getInt("height of tile");
		int roadtiles = getInt("number of road tile");
		
		int[][] mapTable = new int[row][col];
		int[] road = new int[roadtiles];
		String map = getString("floor plan");
		String lane = getString("road tile");
		String floor = getString("floor image");
		
		String workRoad = getString("road work tile");
		int roadWork = getInt("number of road work tile");
		int[][] workTile = new int[roadWork][2];
		
		int data = 0;
		int lastIndex = 0;
		
		for(int i = 0; i < row; i++) {
			for(int j = 0; j < col; j++) {
				data = map.indexOf(",", lastIndex);
				if(i == row -1 && j == col - 1) {
					mapTable[i][j] = Integer.parseInt(map.substring(lastIndex).trim());
				} else {
					mapTable[i][j] = Integer.parseInt(map.substring(lastIndex, data).trim());
					lastIndex = data + 1;
				}
			}
		}
		lastIndex = 0;
		for(int i = 0; i < roadtiles; i++) {
			data = lane.indexOf(",", lastIndex);
			if(i == roadtiles - 1) {
				road[i] = Integer.parseInt(lane.substring(lastIndex).trim());
			} else {
				road[i] = Integer.parseInt(lane.substring(lastIndex, data).trim());
				lastIndex = data + 1;
			}
		}
		
		lastIndex = 0;
		for(int i = 0; i < roadWork; i++) {
			for(int j = 0; j < 2; j++) {
				data = workRoad.indexOf(",", lastIndex);
				if (i == roadWork -1 && j == 1) {
					workTile[i][j] = Integer.parseInt(workRoad.substring(lastIndex).trim());
				} else {
					workTile[i][j] = Integer.parseInt(workRoad.substring(lastIndex, data).trim());
					lastIndex = data + 1;
				}
			}
		}
		// passers
		int passer = getInt("number of passer");
		String passerImg = getString("passer image");
		int psWidth = getInt("width of passer");
		int psHeight = getInt("height of passer");
		// Passer frames are laid out in blocks six frames wide: id % psRows gives the row and id /
		// psRows gives the block.
		int psRows = getInt("numberofpasserrow");
		
		Vehicle[] util = new Vehicle[passer];
		for(int i = 0; i < util.length; i++) {
			int id = getInt("p" + i + ".id");
			int startFr = getInt("p" + i + ".frame");
			int kind_frt = getInt("p" + i + ".length");
			byte kind;
			int[][] normal;
			// The -1 that getInt returns for missing keys selects the kind. If both the frame and
			// length keys are missing, the passer gets six frames; if only length is missing, it
			// gets one frame at the given frame; otherwise it gets length frames starting at the
			// given frame. With width 16, height 24, psRows 4 and id 5, frames start at x 96
			// (block 1 × 16 × 6) and y 24 (row 1).
			if(startFr == -1 && kind_frt == -1) {
				kind = Vehicle.KIND_SIX_FRAME;
				normal = new int[6][4];
				for(int j = 0; j < 6; j++) {
					normal[j][0] = j * psWidth + (id / psRows) * psWidth * 6;
					normal[j][1] = (id % psRows) * psHeight;
					normal[j][2] = psWidth;
					normal[j][3] = psHeight;
				}
			} else if(kind_frt == -1) {
				kind = Vehicle.KIND_ONE_FRAME;
				normal = new int[1][4];
				normal[0][0] = startFr * psWidth + (id / psRows) * psWidth * 6;
				normal[0][1] = (id % psRows) * psHeight;
				normal[0][2] = psWidth;
				normal[0][3] = psHeight;
			} else {
				kind = Vehicle.KIND_MULTI_FRAME;
				normal = new int[kind_frt][4];
				for(int j = 0; j < kind_frt; j++) {
					normal[j][0] = (startFr + j) * psWidth + (id / psRows) * psWidth * 6;
					normal[j][1] = (id % psRows) * psHeight;
					normal[j][2] = psWidth;
					normal[j][3] = psHeight;
				}
			}
			
			// These become the Vehicle's start and end coordinates.
			int x1 = getInt("p" + i + ".x1");
			int x2 = getInt("p" + i + ".x2");
			int y1 = getInt("p" + i + ".y1");
			int y2 = getInt("p" + i + ".y2");
			
			util[i] = new Vehicle(kind, normal, x1, x2, y1, y2);
		}
		
		// buildings
		int types = getInt("number of building image");
		String corner = getString("matrix of building image");
		String images[] = new String[2];
		images[0] = getString("building image1");
		images[1] = getString("building image2");
		int[][] normal = new int[types][4];
		
		int mapMark = getInt("number of map building");
		
		int lantern = getInt("time token id");
		int lanternFr = getInt("time token frame");
		int sign = getInt("traffic light id");
		int signFr = getInt("traffic light frame");
		
		int[] buildingId = new int[mapMark];
		int[][] loc = new int[mapMark][2];
		
		// This is the height of the first building image, used below to tell which of the two
		// images a box comes from.
		int point = getInt("building image1 height");
		int[] v = new int[types];
		
		lastIndex = 0;
		for(int i = 0; i < types; i++) {
			for(int j = 0; j < 4; j++) {
				data = corner.indexOf(",", lastIndex);
				if(i == types - 1 && j == 3) {
					normal[i][j] = Integer.parseInt(corner.substring(lastIndex).trim());
				} else {
					normal[i][j] = Integer.parseInt(corner.substring(lastIndex, data).trim());
					lastIndex = data + 1;
				}
			}
			// boxes below the first image's height belong to the second image
			if (normal[i][1] + normal[i][3] > point) {
				// The y is made relative to the second image, and v records the image. With point
				// 200, a box at y 210 with height 40 ends at 250, so it becomes y 10 with v 1.
				normal[i][1] -= point; 
				v[i] = 1;
			} else {
				v[i] = 0;
			}
		}
		for(int i = 0; i < mapMark; i++) {
			buildingId[i] = getInt("b" + i + ".id");
			loc[i][0] = getInt("b" + i + ".x");
			loc[i][1] = getInt("b" + i + ".y");
		}
		
		// arrows
		String turn = getString("arrow image");
		String arrow = getString("arrow panel image");
		
		// check points or racing points, one set chosen at random
		
		Random rand = new Random();
		
		int[][] checkPoints;
		
		// Stage 0 reads check point sets under keys c<set>.<index>; any other stage reads racing
		// point sets under r<set>.<index>. Each point is a rectangle x1, y1, x2, y2.
		if(GameScene.getInstance().getStageIndex() == 0) {
			int multiSet = getInt("number of check point set");
			
			// Java's % keeps the sign of nextInt, so the remainder lies in -(n-1)..n-1 and abs
			// gives 0..n-1. With 3 sets, -7 % 3 is -1, so set 1 is chosen. A count of zero makes %
			// throw ArithmeticException.
			int setChoice = Math.abs((rand.nextInt() % multiSet));
			
			int size = getInt("number of check point");
			
			checkPoints = new int[size][4];
			
			for(int i = 0; i < size; i++) {
				checkPoints[i][0] = getInt("c" + setChoice + "." + i + ".x1");
				checkPoints[i][1] = getInt("c" + setChoice + "." + i + ".y1");
				checkPoints[i][2] = getInt("c" + setChoice + "." + i + ".x2");
				checkPoints[i][3] = getInt("c" + setChoice + "." + i + ".y2");
			}
		} else {
			int setCount = getInt("number of racing point set");
			
			int setChoice = Math.abs((rand.nextInt() % setCount));
			
			int size = getInt("number of racing point");
			
			checkPoints = new int[size][4];
			
			for(int i = 0; i < size; i++) {
				checkPoints[i][0] = getInt("r" + setChoice + "." + i + ".x1");
				checkPoints[i][1] = getInt("r" + setChoice + "." + i + ".y1");
				checkPoints[i][2] = getInt("r" + setChoice + "." + i + ".x2");
				checkPoints[i][3] = getInt("r" + setChoice + "." + i + ".y2");
			}
		}
		
		int id = getInt("parking arrow id");
		int body = getInt("parking arrow shadow id");
		
		// The mirror building ids come as one comma-separated list of the stated length.
		int mirror = getInt("number of mirror building");
		int[] camID = new int[mirror];
		corner = getString("mirror building");
		lastIndex = 0;
		for(int i = 0; i < mirror; i++) {
			data = corner.indexOf(",", lastIndex);
			if(i == mirror - 1) {
				camID[i] = Integer.parseInt(corner.substring(lastIndex).trim());
			} else {
				camID[i] = Integer.parseInt(corner.substring(lastIndex, data).trim());
				lastIndex = data + 1;
			}
		}
		
		// fuel, lock and key
		String oil = getString("petrol image");
		String lock = getString("lock image");
		int kId = getInt("key.id");
		
		int position = getInt("number of key position");
		
		// Picks one of the key positions the same way as the check point set.
		int kChoice = Math.abs((rand.nextInt() % position));
		int[] keyLoc = { getInt("key" + kChoice + ".x"), getInt("key" + kChoice + ".y") };
		
		// npc cars
		int model = getInt("number of npc car model");
		int npc = getInt("number of npc car");
		corner = getString("npc car model matrix");
		String costume = getString("npc car image");
		
		// Each npc model holds two boxes of four numbers, used as the two frames of a KIND_CAR
		// Vehicle. n<i>.id indexes this array, so it must be below the model count.
		int[][][] models = new int[model][2][4];
		Vehicle[] util2 = new Vehicle[npc];
		
		lastIndex = 0;
		for(int i = 0;  i < model; i++) {
			for(int j = 0; j < 2; j++) {
				for(int k = 0; k < 4; k++) {
					data = corner.indexOf(",", lastIndex);
					if(i == model - 1 && j == 1 && k == 3) {
						models[i][j][k] = Integer.parseInt(corner.substring(lastIndex).trim());
					} else {
						models[i][j][k] = Integer.parseInt(corner.substring(lastIndex, data).trim());
						lastIndex = data + 1;
					}
				}
			}
		}
		
		for(int i = 0; i < npc; i++) {
			int model_id = getInt("n" + i + ".id");
			int x1 = getInt("n" + i + ".x1");
			int x2 = getInt("n" + i + ".x2");
			int y1 = getInt("n" + i + ".y1");
			int y2 = getInt("n" + i + ".y2");
			
			// The model's box array is passed by reference, so npc cars of one model share it.
			util2[i] = new Vehicle(Vehicle.KIND_CAR, models[model_id], x1, x2, y1, y2);	
		}
		
		MazeLevel p = new MazeLevel(mapTable, floor, col, row, w, h,
									road, workTile, normal, images, v,
									buildingId, loc, camID,
									sign, signFr, lantern, lanternFr,
									turn, arrow, oil, checkPoints,
									id, body, lock, kId, keyLoc,
									passerImg, util, costume, util2, car);
		release();
		return p;
	}
	
	/**
	 * After this, getInt and getString cannot be called until loadEntries builds a new table.
	 */
	public void release() {
		entries.clear();
		entries = null;
		System.gc();
	}
}
