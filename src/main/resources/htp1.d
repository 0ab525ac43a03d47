how to play 2/3 
 three of a kind pay the value of the symbol times your bet. two holly pay twice your bet. 
 after a round you may hold reels for the next spin: up holds the middle reel, 1 and 3 the outer ones.