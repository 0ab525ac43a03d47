how to play 3/3 
 key 0 shows the paytable. now and then the machine offers you a bonus game. 
 the right soft key opens the menu. merry christmas and good luck!