how to play 1/3 
 you start with 500. reach 5000 to win the game, and you lose when your money runs out. 
 left and right change your bet: 5, 10 or 15. fire spins the reels.