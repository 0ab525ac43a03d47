get three [fruitName] in the next [attempts] spins and win [bonus]. 
 if you fail, you lose [lostMoney]. 
 play?