christmas slot machine 
 you start with 500 and your goal is 5000. the fewer spins you need, the more your winnings are worth in the high scores. the game is over when your money falls to the smallest bet. 
 left and right change your bet: 5, 10 or 15. fire (5) spins the reels, and they stop one by one. 
 three of a kind pay the value of the symbol times your bet. two holly beside another symbol pay twice your bet. 
 after a round the hold lights are on: up (or 2) holds the middle reel, 1 and 3 hold the left and right reels. a held reel keeps its symbol for the next spin. one reel always spins. 
 0 shows the paytable: up and down scroll it, fire closes it. 
 now and then the machine offers a bonus game with a task for the next spins. win it for a bonus, or lose some money if you fail. 
 the right soft key opens the menu, where you can save the game and go back to the main menu.